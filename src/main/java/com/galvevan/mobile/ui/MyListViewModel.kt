/*
 * Fetches the session's watchlist from the server and exposes it as a StateFlow of list UI states.
 * Each load() resets to Loading, reads the stored session, builds a client from its server URL and
 * token, collapses duplicates, pushes the ids to WatchlistBus, then settles on Empty, Ready or
 * Error.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.data.dedupByTmdbId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyListViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    private val _state = MutableStateFlow<MyListUiState>(MyListUiState.Loading)
    val state: StateFlow<MyListUiState> = _state.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Reset first so a repeated load() shows Loading again rather than the previous
            // result.
            _state.value = MyListUiState.Loading
            val session = store.load()
            // With no stored session, no network call is made.
            if (session == null) {
                _state.value = MyListUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                val client = GalvevanClient.create(session.serverUrl, session.token)
                val raw = client.watchlist()
                // Collapse entries that share a TMDB id into a single row.
                val items = raw.dedupByTmdbId()
                // Replace the shared watchlist ids with the server's list.
                WatchlistBus.replaceAll(items.map { it.id })
                // Emptiness is checked after deduplication.
                _state.value = if (items.isEmpty()) MyListUiState.Empty else MyListUiState.Ready(items)
            } catch (e: Exception) {
                // Any exception from client creation, fetching, deduplication or the bus update
                // lands here, and its details are dropped.
                _state.value = MyListUiState.Error("No se pudo cargar Mi lista")
            }
        }
    }
}
