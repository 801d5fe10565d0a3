/*
 * Carries a stream's position and method, with an optional transcode session.
 */
package com.galvevan.mobile.data

data class PlaybackStreamBeat(
    val positionSeconds: Long,
    val method: String,
    val transcodeSessionId: String? = null
)
