/*
 * Ties an item id to its decision, media details and optional direct-play URL.
 */
package com.galvevan.mobile.data

data class PlaybackInfo(
    val itemId: Long,
    val decision: PlaybackDecision,
    val directPlayUrl: String?,
    val media: PlaybackMedia,
)
