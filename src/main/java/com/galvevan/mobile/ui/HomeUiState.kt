/*
 * Models the home screen as one of three states: loading, ready with sections and optional hero
 * media, or failed with a message.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Ready(
        val rows: List<HomeSection>,
        val hero: MediaItem?,
        val heroCarousel: List<MediaItem>,
    ) : HomeUiState
    data class Error(val message: String) : HomeUiState
}
