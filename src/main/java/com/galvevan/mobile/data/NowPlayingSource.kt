package com.galvevan.mobile.data

/** Source file of a now-playing stream; every field may be missing. */
data class NowPlayingSource(
    val container: String? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val height: Int? = null,
)
