/*
 * Loads the full catalogue and publishes it through state. load fetches TV and movie items
 * concurrently with the stored session, filters both, dedups movies, shuffles the merged list and
 * emits Ready, or Error on any failure. The loaded flag stops repeat fetches unless the last
 * result was Error, and retry clears it.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.dedupByTmdbId
import com.galvevan.mobile.data.filterDisplayable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Todo el catálogo: series y películas mezcladas al azar, solo los items mostrables,
 * y en películas sin duplicar el mismo título TMDB.
 */
class ExplorarViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    private val _state = MutableStateFlow<ExplorarUiState>(ExplorarUiState.Loading)
    val state: StateFlow<ExplorarUiState> = _state.asStateFlow()

    private var loaded = false

    fun load() {
        // Also skips calls made while Loading, so only an Error state lets load run again.
        if (loaded && _state.value !is ExplorarUiState.Error) return
        loaded = true
        viewModelScope.launch {
            _state.value = ExplorarUiState.Loading
            // A missing session becomes Error, so a later load call will try again.
            val session = store.load()
            if (session == null) {
                _state.value = ExplorarUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // los tipos se piden en paralelo
                val (rawSeries, rawMovies) = coroutineScope {
                    // Both requests run concurrently; if either throws, coroutineScope cancels the
                    // other and the exception reaches the catch below.
                    val s = async { api.itemsByType("tv", 5_000) }
                    val m = async { api.itemsByType("movie", 5_000) }
                    s.await() to m.await()
                }
                val tvShows = rawSeries.filterDisplayable()
                // Only movies are deduplicated by TMDB id, and this happens before filtering.
                val movies = rawMovies.dedupByTmdbId().filterDisplayable()
                val merged = (tvShows + movies).shuffled()
                _state.value = ExplorarUiState.Ready(merged)
            } catch (e: Exception) {
                _state.value = ExplorarUiState.Error("No se pudo cargar el catálogo")
            }
        }
    }

    fun retry() {
        loaded = false
        load()
    }
}
