package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.dedupByTmdbId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Compared against the trimmed query, so "  a  " counts as one character and stays Idle.
 */
private const val MIN_QUERY_LENGTH = 2

private const val DEBOUNCE_MS = 300L

/**
 * Estado y lógica de la pestaña Buscar. El query se aplica con debounce, se
 * busca en el servidor de la sesión guardada y devuelve resultados
 * deduplicados por tmdb_id (cada película/serie cuenta una sola vez).
 */
class SearchViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _state = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var searchJob: Job? = null

    /**
     * distinctUntilChanged compares the raw text, so "ab" and "ab " each reach the length check
     * and can search twice. A repeat still passes while Searching shows, e.g. after "ab", "abc"
     * and back to "ab" within the debounce, so the state set by onQueryChanged gets its answer.
     */
    init {
        // Debounce + branch por longitud del query.
        _query.debounce(DEBOUNCE_MS)
            .distinctUntilChanged { old, new -> old == new && _state.value !is SearchUiState.Searching }
            .onEach { text ->
                val term = text.trim()
                if (term.length < MIN_QUERY_LENGTH) {
                    searchJob?.cancel()
                    _state.value = SearchUiState.Idle
                } else {
                    doSearch(term)
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Searching is shown at once so the 300 ms debounce wait isn't silent. Below two characters,
     * the current state is left for the debounced branch to reset to Idle.
     */
    fun onQueryChanged(newQuery: String) {
        _query.value = newQuery
        // Indicación visual inmediata de "buscando" mientras termina el debounce.
        if (newQuery.trim().length >= MIN_QUERY_LENGTH &&
            _state.value !is SearchUiState.Searching
        ) {
            _state.value = SearchUiState.Searching
        }
    }

    /**
     * Idle is set immediately. The debounced empty query later sets Idle again.
     */
    fun clear() {
        _query.value = ""
        searchJob?.cancel()
        _state.value = SearchUiState.Idle
    }

    private fun doSearch(query: String) {
        // An earlier search still in flight is cancelled, so its answer can't replace this one's.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _state.value = SearchUiState.Searching

            // The session is reloaded on every search, so a changed server or token applies from
            // the next query.
            val session = store.load()
            if (session == null) {
                _state.value = SearchUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                // A new client is built per search from the stored URL and token.
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Dedup por tmdb_id (una película/serie = una tarjeta).
                val deduped = api.search(query).dedupByTmdbId()
                _state.value = if (deduped.isEmpty()) {
                    SearchUiState.Empty
                } else {
                    SearchUiState.Results(deduped)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Every exception, network or parsing alike, maps to the same generic message.
                _state.value = SearchUiState.Error("No se pudo buscar")
            }
        }
    }
}
