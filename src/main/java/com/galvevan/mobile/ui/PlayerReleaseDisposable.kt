/*
 * Releases the given ExoPlayer when the Compose DisposableEffect returning this is disposed.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
