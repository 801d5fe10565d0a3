/*
 * Wraps a list of recommendation items in one response object.
 */
package com.galvevan.mobile.data

data class RecommendationsResponse(
    val items: List<RecommendationItem>
)
