/*
 * Models the detail screen as exactly one of three states: Loading, Ready with the item, optional
 * hero media, recommendations and seasons, or Error carrying a message.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.HeroMedia
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.RecommendationItem
import com.galvevan.mobile.data.SeasonDto

sealed interface DetailUiState {
    data object Loading : DetailUiState

    data class Ready(
        val item: MediaItem,
        val heroMedia: HeroMedia?,
        val recommendations: List<RecommendationItem>,
        val seasons: List<SeasonDto>,
    ) : DetailUiState

    data class Error(val message: String) : DetailUiState
}
