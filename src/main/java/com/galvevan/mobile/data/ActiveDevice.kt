package com.galvevan.mobile.data

/** An active device. */
data class ActiveDevice(
    val deviceId: String = "",
    val deviceName: String = "",
    val lastActive: String? = null,
)
