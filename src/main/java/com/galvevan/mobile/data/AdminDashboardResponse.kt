package com.galvevan.mobile.data

/** Full admin dashboard payload. Every block has a default. */
data class AdminDashboardResponse(
    val users: AdminDashboardUsers = AdminDashboardUsers(),
    val nowPlaying: AdminDashboardNowPlaying = AdminDashboardNowPlaying(),
    val cache: AdminDashboardCache = AdminDashboardCache(),
    val server: AdminDashboardServer = AdminDashboardServer(),
)
