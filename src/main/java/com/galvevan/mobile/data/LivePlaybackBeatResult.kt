/*
 * Playback heartbeat reply, where kicked stays false unless the server sets it.
 */
package com.galvevan.mobile.data

data class LivePlaybackBeatResult(
    val kicked: Boolean = false,
)
