package com.galvevan.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Removes the listener and releases the player when the effect is disposed. */
internal class PreviewDisposableEffect(
    private val player: ExoPlayer,
    private val listener: PreviewPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener before releasing; a released player must not be prepared or played
        // again.
        player.removeListener(listener)
        player.release()
    }
}
