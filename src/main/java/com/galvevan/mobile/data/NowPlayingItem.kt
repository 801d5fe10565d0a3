package com.galvevan.mobile.data

/** What a now-playing stream plays. */
data class NowPlayingItem(
    val id: Long = 0,
    val title: String = "",
    val duration: Double? = null,
)
