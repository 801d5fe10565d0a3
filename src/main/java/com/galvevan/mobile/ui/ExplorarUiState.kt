/*
 * Explorar screen state: loading, a ready list of items, or an error with a message.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

sealed interface ExplorarUiState {
    data object Loading : ExplorarUiState
    data class Ready(val items: List<MediaItem>) : ExplorarUiState
    data class Error(val message: String) : ExplorarUiState
}
