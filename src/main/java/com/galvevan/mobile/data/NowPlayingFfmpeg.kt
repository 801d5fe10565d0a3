/*
 * Holds an ffmpeg process id, speed, frame rate and encoder, each nullable and null by default.
 */
package com.galvevan.mobile.data

data class NowPlayingFfmpeg(
    val pid: Int? = null,
    val speed: Double? = null,
    val fps: Double? = null,
    val encoder: String? = null,
)
