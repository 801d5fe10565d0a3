package com.galvevan.mobile.data

/** Error body describing an exceeded device limit and the currently active devices. */
data class DeviceLimitError(
    val error: String = "",
    val limit: Int = 3,
    val activeDevices: List<ActiveDevice> = emptyList(),
    val message: String = "",
)
