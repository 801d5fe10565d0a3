package com.galvevan.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.google.gson.JsonParser

/**
 * Player.Listener for the preview player.
 *
 * - Ready: the first rendered frame or STATE_READY marks the preview ready
 *   and resets the retry counter.
 * - Pool exhaustion: when the error carries a pool-full message, show it and
 *   flag the error without retrying.
 * - Other errors: retry up to 3 times, then flag the error.
 */
internal class PreviewPlayerListener(
    private val retries: IntArray,
    private val readyState: MutableState<Boolean>,
    private val erroredState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val poolMsgState: MutableState<String?>,
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        readyState.value = true
        retries[0] = 0
        erroredState.value = false
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            readyState.value = true
            retries[0] = 0
            erroredState.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // A pool-full error returns before the retry branch, so it never re-prepares the player
        // and leaves the retry counter unchanged.
        val msg = findPoolFullMessage(error)
        if (msg != null) {
            poolMsgState.value = msg
            erroredState.value = true
            return
        }
        // The counter lives in a shared IntArray so its value outlasts this listener; it allows
        // three re-prepares, then flags the error.
        if (retries[0] < 3) {
            retries[0] += 1
            player.prepare()
            player.play()
        } else {
            erroredState.value = true
        }
    }
}

/**
 * Mensaje del servidor cuando el pool de sesiones está lleno: un HTTP 503 cuyo cuerpo JSON trae
 * "error". null si el error (o sus causas) es otro.
 */
private fun findPoolFullMessage(error: PlaybackException): String? {
    var cause: Throwable? = error
    while (cause != null) {
        val http = cause as? HttpDataSource.InvalidResponseCodeException
        if (http != null && http.responseCode == 503) {
            return runCatching {
                JsonParser.parseString(http.responseBody.decodeToString()).asJsonObject.get("error")?.asString
            }.getOrNull()?.takeIf { it.isNotBlank() }
        }
        cause = cause.cause
    }
    return null
}
