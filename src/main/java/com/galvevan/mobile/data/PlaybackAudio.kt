/*
 * Describes one audio stream: codec, language, channels, sample rate, flags, with optional bitrate
 * and title.
 */
package com.galvevan.mobile.data

data class PlaybackAudio(
    val streamIndex: Int,
    val codec: String,
    val language: String,
    val channels: Int,
    val bitrate: Long?,
    val sampleRate: Int,
    val isDefault: Boolean,
    val isForced: Boolean,
    val title: String?,
)
