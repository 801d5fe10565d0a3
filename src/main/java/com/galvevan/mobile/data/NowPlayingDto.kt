/*
 * Describes one playback session: the user, the item, the position, the method, the chosen tracks
 * and height, timestamps, the client, the source, and optional transcode and ffmpeg details.
 */
package com.galvevan.mobile.data

/**
 * Every field has a default, so an instance can be built with no arguments, and nullable fields
 * stay null when absent.
 */
data class NowPlayingDto(
    val id: String = "",
    val user: NowPlayingUser = NowPlayingUser(),
    val item: NowPlayingItem = NowPlayingItem(),
    val positionSeconds: Double = 0.0,
    val method: String = "",
    val audioTrackIndex: Int? = null,
    val subtitleTrackIndex: Int? = null,
    val targetHeight: Int? = null,
    val startedAt: String = "",
    val lastHeartbeatAt: String = "",
    val kicked: Boolean = false,
    val clientIp: String? = null,
    val client: String = "",
    val poster: String? = null,
    val source: NowPlayingSource = NowPlayingSource(),
    val transcode: NowPlayingTranscode? = null,
    val transcodeReason: String? = null,
    val ffmpeg: NowPlayingFfmpeg? = null,
)
