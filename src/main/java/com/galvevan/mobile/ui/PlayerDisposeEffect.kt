package com.galvevan.mobile.ui

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.galvevan.mobile.data.PlayerActiveBus

/** Al desmontar el player: lo marca inactivo, persiste el progreso absoluto, cierra el stream y lo libera. */
class PlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerListener,
    private val state: PlayerUiState.Ready,
    private val onSaveProgress: (Long) -> Unit,
    private val onEndStream: (String?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        PlayerActiveBus.setActive(false)
        // The listener is detached before teardown, so its state writes stop here.
        exoPlayer.removeListener(listener)
        // Posición absoluta = posición del ExoPlayer + desplazamiento con el que arrancó el stream.
        val streamStartMs = maxOf(
            (state.response.streamOffset * 1000.0).toLong(),
            if (state.serverHandledSeek) state.resumeMs else 0L,
        )
        // The start is the larger of streamOffset (in seconds, scaled to ms) and resumeMs when the
        // server did the seek. For example, offset 12.5 and resume 10000 gives 12500 plus the
        // player position.
        val absPos = streamStartMs + exoPlayer.currentPosition
        Log.i("GalvevanPlayer", "onDispose exoPos=${exoPlayer.currentPosition} streamOffsetMs=$streamStartMs → absPos=$absPos")
        onSaveProgress(absPos)
        onEndStream(state.sessionStreamId)
        // Release comes last because the position reads above need a live player.
        exoPlayer.release()
    }
}
