package com.galvevan.mobile.data

/** Now-playing block of the admin dashboard. */
data class AdminDashboardNowPlaying(
    val count: Int = 0,
)
