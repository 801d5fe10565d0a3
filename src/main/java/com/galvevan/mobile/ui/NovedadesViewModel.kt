/*
 * Reads the stored session, fetches TV and movie items in parallel, then merges, sorts and trims
 * them. The outcome is published as a StateFlow of Loading, Ready or Error. The loaded flag makes
 * repeat calls to load do nothing unless the last result was an error; retry clears the flag
 * first.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.MediaItem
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
 * Carga películas + series del servidor,
 * combinadas y ordenadas por año desc / id desc, hasta 200 elementos.
 */
class NovedadesViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    private val _state = MutableStateFlow<NovedadesUiState>(NovedadesUiState.Loading)
    val state: StateFlow<NovedadesUiState> = _state.asStateFlow()

    private var loaded = false

    fun load() {
        // A second call while a fetch is still running sees Loading, not Error, so it returns
        // without starting another fetch.
        if (loaded && _state.value !is NovedadesUiState.Error) return
        loaded = true
        viewModelScope.launch {
            _state.value = NovedadesUiState.Loading
            val session = store.load()
            if (session == null) {
                _state.value = NovedadesUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Both requests run at once. If either one fails, coroutineScope cancels the other
                // and rethrows, which lands in the catch below.
                val (shows, movies) = coroutineScope {
                    val s = async { api.itemsByType(mediaType = "tv", limit = 5000) }
                    val m = async { api.itemsByType(mediaType = "movie", limit = 5000) }
                    s.await() to m.await()
                }
                // Dedup por tmdb en películas y filtro de elementos visualizables.
                val combined = (shows.filterDisplayable() + movies.dedupByTmdbId().filterDisplayable())
                    .sortedWith(
                        compareByDescending<MediaItem> { it.year?.toIntOrNull() ?: 0 }
                            .thenByDescending { it.id }
                    )
                    .take(200)
                // A missing or non-numeric year counts as 0, so undated items sort after dated
                // ones. Items with the same year are ordered by higher id first.
                _state.value = NovedadesUiState.Ready(combined)
            } catch (e: Exception) {
                _state.value = NovedadesUiState.Error("No se pudo cargar Novedades")
            }
        }
    }

    fun retry() {
        // Clearing the flag lets load run even after a successful load.
        loaded = false
        load()
    }
}
