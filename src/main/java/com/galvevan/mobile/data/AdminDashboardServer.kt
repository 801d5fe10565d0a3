package com.galvevan.mobile.data

/** Server block of the admin dashboard. */
data class AdminDashboardServer(
    val version: String = "",
    val uptimeSeconds: Long = 0,
)
