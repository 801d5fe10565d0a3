/*
 * Carries one episode's id, season and episode numbers, title, and an optional still image path.
 */
package com.galvevan.mobile.data

data class NextEpisodeResponse(
    val id: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val stillPath: String?,
)
