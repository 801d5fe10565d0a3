/*
 * Video stream details; profile, level, bitrate and HDR format may be absent.
 */
package com.galvevan.mobile.data

data class PlaybackVideo(
    val codec: String,
    val profile: String?,
    val level: String?,
    val width: Int,
    val height: Int,
    val bitrate: Long?,
    val framerate: Double,
    val hdrFormat: String?,
)
