package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

/** UI state for the My List screen. */
sealed interface MyListUiState {
    data object Loading : MyListUiState
    data class Ready(val items: List<MediaItem>) : MyListUiState
    data class Error(val message: String) : MyListUiState
    /**
     * Separate from Ready, yet Ready itself still allows an empty items list.
     */
    data object Empty : MyListUiState
}
