/*
 * Pairs a method string with its reasons and a PlaybackNeeds set of flags.
 */
package com.galvevan.mobile.data

data class PlaybackDecision(
    val method: String,
    val reasons: List<String>,
    val needs: PlaybackNeeds,
)
