/*
 * Describes an item's stream start: method, position (zero by default), optional session and
 * device.
 */
package com.galvevan.mobile.data

data class PlaybackStreamStart(
    val itemId: Long,
    val method: String,
    val transcodeSessionId: String? = null,
    val positionSeconds: Long = 0,
    val deviceId: String? = null,
    val deviceName: String? = null
)
