/*
 * Groups a series' nullable id, title and overview with its seasons.
 */
package com.galvevan.mobile.data

data class SeriesEpisodesResponse(
    val seriesTmdbId: Long?,
    val seriesTitle: String?,
    val seriesOverview: String?,
    val seasons: List<SeasonDto>,
)
