package com.galvevan.mobile.data

/** Output of a transcoding now-playing stream; absent when the stream plays directly. */
data class NowPlayingTranscode(
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val height: Int? = null,
)
