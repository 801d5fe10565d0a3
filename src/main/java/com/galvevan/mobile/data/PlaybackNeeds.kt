/*
 * Seven independent true-or-false flags, one each for container, codecs, resolution, bitrate, tone
 * mapping, audio switching.
 */
package com.galvevan.mobile.data

data class PlaybackNeeds(
    val container: Boolean,
    val videoCodec: Boolean,
    val audioCodec: Boolean,
    val resolution: Boolean,
    val bitrate: Boolean,
    val hdrToneMap: Boolean,
    val audioTrackSwitch: Boolean,
)
