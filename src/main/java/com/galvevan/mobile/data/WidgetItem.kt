package com.galvevan.mobile.data

/**
 * One cached "Continue Watching" entry as read back for the home-screen widget.
 */
data class WidgetItem(
    val id: Long,
    val progressPct: Int,
    val backdropPath: String?,
    val title: String,
)
