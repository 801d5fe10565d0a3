package com.galvevan.mobile.data

/** Users block of the admin dashboard. */
data class AdminDashboardUsers(
    val total: Int = 0,
    val active: Int = 0,
    val blocked: Int = 0,
)
