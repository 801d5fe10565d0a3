package com.galvevan.mobile.data

/** One episode with per-episode watch state. */
data class EpisodeDto(
    val id: Long,
    val episodeNumber: Int,
    val title: String,
    val overview: String?,
    val stillPath: String?,
    val duration: Double,
    val position: Double?,
    val watched: Boolean,
    val airDate: String?,
)
