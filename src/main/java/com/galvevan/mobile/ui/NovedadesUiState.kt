/*
 * Three states for the Novedades screen: loading, a ready list of media items, or an error
 * message.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

sealed interface NovedadesUiState {
    data object Loading : NovedadesUiState
    data class Ready(val items: List<MediaItem>) : NovedadesUiState
    data class Error(val message: String) : NovedadesUiState
}
