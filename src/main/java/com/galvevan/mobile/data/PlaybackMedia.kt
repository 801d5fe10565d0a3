/*
 * Describes a media file: container, duration, one video stream, audio and subtitle lists.
 */
package com.galvevan.mobile.data

data class PlaybackMedia(
    val container: String,
    val duration: Double,
    val video: PlaybackVideo,
    val audio: List<PlaybackAudio>,
    val subtitles: List<PlaybackSubtitle>,
)
