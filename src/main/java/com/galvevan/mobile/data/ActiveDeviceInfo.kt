package com.galvevan.mobile.data

/** Active device details. */
data class ActiveDeviceInfo(
    val deviceId: String = "",
    val deviceName: String = "",
    val deviceType: String? = null,
    val lastActive: String? = null,
)
