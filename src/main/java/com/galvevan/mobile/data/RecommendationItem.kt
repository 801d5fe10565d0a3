/*
 * Pairs a media item with two strings that explain why it is recommended.
 */
package com.galvevan.mobile.data

data class RecommendationItem(
    val item: MediaItem,
    val reason: String,
    val reasonText: String
)
