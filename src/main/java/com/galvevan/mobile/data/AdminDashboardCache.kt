package com.galvevan.mobile.data

/** Cache stats block of the admin dashboard. */
data class AdminDashboardCache(
    val usedBytes: Long = 0,
    val maxBytes: Long = 0,
    val entries: Int = 0,
    val inFlight: Int = 0,
)
