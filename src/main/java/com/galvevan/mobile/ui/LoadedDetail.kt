/*
 * Groups a media item with its optional hero media, recommendations and seasons into one immutable
 * value.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.HeroMedia
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.RecommendationItem
import com.galvevan.mobile.data.SeasonDto

/**
 * Only hero is nullable.
 */
internal data class LoadedDetail(
    val item: MediaItem,
    val hero: HeroMedia?,
    val recos: List<RecommendationItem>,
    val seasons: List<SeasonDto>,
)
