/*
 * Closes a panel when a horizontal drag ends with a net positive (rightward) travel above the
 * threshold.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FullscreenPanelDragHandler(
  private val panelOpen: MutableState<Boolean>
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // Holds the net travel of the current drag and is reset at each start. For example, +70 then
    // +30 totals 100 and closes the panel, while +60 then -10 totals 50 and leaves it open.
    var acc = 0f
    detectHorizontalDragGestures(
      onDragStart = { acc = 0f },
      onHorizontalDrag = { _, dragAmount -> acc += dragAmount },
      onDragEnd = {
        // A horizontal drag of more than 90px closes the panel
        if (acc > 90f) panelOpen.value = false
      }
    )
  }
}
