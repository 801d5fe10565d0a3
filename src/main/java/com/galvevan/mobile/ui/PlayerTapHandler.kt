package com.galvevan.mobile.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Handler de tap en el player: consume los taps sin ejecutar ninguna acción. */
internal object PlayerTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // An empty onTap still consumes the tap events, so handlers beneath the player never
        // receive them.
        detectTapGestures(onTap = { })
    }
}
