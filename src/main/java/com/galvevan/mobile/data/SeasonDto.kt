/*
 * Holds a season's number, name, optional poster path and its episodes.
 */
package com.galvevan.mobile.data

data class SeasonDto(
    val seasonNumber: Int,
    val name: String,
    val posterPath: String?,
    val episodes: List<EpisodeDto>,
)
