/*
 * Marks the player inactive on the shared bus when this effect is disposed.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import com.galvevan.mobile.data.PlayerActiveBus

class PlayerActiveDisposeEffect : DisposableEffectResult {
  override fun dispose() {
    PlayerActiveBus.setActive(false)
  }
}
