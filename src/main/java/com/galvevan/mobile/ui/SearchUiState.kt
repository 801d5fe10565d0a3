package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

/**
 * Idle covers trimmed queries under two characters; Empty means the server returned nothing.
 */
sealed interface SearchUiState {
    data object Idle : SearchUiState          // query vacío o <2 chars
    data object Searching : SearchUiState     // pidiendo al servidor
    data class Results(val items: List<MediaItem>) : SearchUiState
    data object Empty : SearchUiState         // búsqueda sin resultados
    data class Error(val message: String) : SearchUiState
}
