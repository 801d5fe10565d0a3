/*
 * Holds a playback reply: stream method and URL, offset, source details, bitrates and resolved
 * tracks.
 */
package com.galvevan.mobile.data

/**
 * Every field has a default, so PlaybackResponse() builds an empty reply.
 */
data class PlaybackResponse(
    val method: String = "",
    val url: String = "",
    val sessionId: String? = null,
    val streamOffset: Double = 0.0,
    /** Full media's duration. */
    val sourceDuration: Double? = null,
    /** Source video height in pixels. */
    val sourceVideoHeight: Int? = null,
    val audioStreamIndex: Int = 0,
    val audioTracks: List<ResolvedAudioTrack> = emptyList(),
    val subtitleTracks: List<ResolvedSubtitleTrack> = emptyList(),
    val targetBitrateBps: Long? = null,
    val sourceBitrateBps: Long? = null
)
