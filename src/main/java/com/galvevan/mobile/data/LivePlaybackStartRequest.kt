package com.galvevan.mobile.data

/**
 * Body para arrancar un playback live: canal, método y, opcionalmente,
 * el dispositivo que lo pide.
 */
data class LivePlaybackStartRequest(
    val channelId: Long,
    val method: String,
    val deviceId: String? = null,
    val deviceName: String? = null
)
