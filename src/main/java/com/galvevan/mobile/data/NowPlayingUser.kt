package com.galvevan.mobile.data

/** Who is playing a now-playing stream. */
data class NowPlayingUser(
    val id: Long = 0,
    val username: String = "",
    val profileName: String? = null,
)
