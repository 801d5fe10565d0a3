/*
 * Loads everything the detail screen shows for one item and publishes it through a state flow that
 * moves from Loading to either Ready or Error. It also offers a watchlist toggle. The load reads
 * the saved session, builds a client, and runs five requests at once. Only the item request is
 * required; the optional ones fall back to null, empty lists or 0.0, and a locally known playback
 * position takes precedence over the server's. The toggle changes WatchlistBus first and calls the
 * backend afterwards, undoing the change if that call fails.
 */
package com.galvevan.mobile.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.ItemIdBody
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.WatchlistBus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DetailViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    private val _state = MutableStateFlow<DetailUiState>(DetailUiState.Loading)
    val state: StateFlow<DetailUiState> = _state.asStateFlow()

    /** IDs en "Mi lista" — expuesto para que la UI tenga el estado inicial correcto. */
    val watchlistIds: StateFlow<Set<Long>> = WatchlistBus.ids

    /**
     * The last requested item id; together with a Ready state it lets load skip repeated calls for
     * the same item.
     */
    private var loadedId: Long? = null
    private var loadJob: Job? = null

    fun load(itemId: Long, forceRefresh: Boolean = false) {
        // The load is skipped only when the same item is already Ready and no refresh is forced,
        // so calling again while in Loading or Error restarts it.
        if (!forceRefresh && loadedId == itemId && _state.value is DetailUiState.Ready) return
        loadedId = itemId
        // A load still running for an earlier item is cancelled, so it can't overwrite this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = DetailUiState.Loading
            // Without a stored session the screen goes straight to Error and no request is made.
            val session = store.load() ?: run {
                _state.value = DetailUiState.Error("Sesión no disponible")
                return@launch
            }
            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // The load waits here for every async; if the item request throws, the sibling
                // requests are cancelled and the exception reaches the catch below.
                coroutineScope {
                    // Item endpoint primero (obligatorio).
                    val itemDef = async { api.item(itemId) }
                    // Optional requests are wrapped in runCatching so their failure degrades to
                    // null or empty instead of failing the screen.
                    val previewDef = async { runCatching { api.heroMedia(itemId) }.getOrNull() }
                    val recoDef = async {
                        runCatching { api.recommendations(itemId, 20) }
                            .getOrNull()?.items ?: emptyList()
                    }
                    val seasonsDef = async {
                        runCatching { api.seriesEpisodes(itemId) }.getOrNull()?.seasons ?: emptyList()
                    }
                    val progressDef = async {
                        runCatching { api.progress(itemId).position }.getOrNull() ?: 0.0
                    }

                    var item = itemDef.await()
                    val serverPos = progressDef.await()
                    // El bus local gana sobre la posición del server.
                    val busPos = ProgressBus.positionFor(itemId)
                    // For example, bus null and server 3.0 gives 3.0, which is not above 5.0, so
                    // the item keeps its own position; a bus value of 120.0 is copied into the
                    // item.
                    val effective = busPos ?: serverPos
                    if (effective > 5.0) {
                        Log.i("GalvevanPlayer", "Detail enrich: injecting position=$effective (bus=$busPos server=$serverPos item.position=${item.position} duration=${item.duration})")
                        item = item.copy(position = effective)
                    }
                    val preview = previewDef.await()
                    val recommendations = recoDef.await()
                    val seasons = seasonsDef.await()
                    Log.i("GalvevanPlayer", "Detail final: position=${item.position} duration=${item.duration} progressFraction=${item.progressFraction}")
                    _state.value = DetailUiState.Ready(item, preview, recommendations, seasons)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a load superseded by a newer one, or stopped
                // when the scope ends, does not show Error.
                if (e is CancellationException) throw e
                _state.value = DetailUiState.Error("No se pudo cargar el detalle")
            }
        }
    }

    /**
     * Toggle optimista: refleja el cambio al instante en el bus y monta
     * fire-and-forget contra el backend. Si la llamada falla, revierte el bus.
     */
    fun toggleWatchlist(itemId: Long) {
        // The original membership is captured before flipping, so both the backend call and the
        // rollback act on it.
        val wasIn = WatchlistBus.contains(itemId)
        if (wasIn) WatchlistBus.remove(itemId) else WatchlistBus.add(itemId)
        viewModelScope.launch {
            // Without a session the coroutine ends here, and the bus keeps the toggled state.
            val session = store.load() ?: return@launch
            val api = GalvevanClient.create(session.serverUrl, session.token)
            val result = runCatching {
                if (wasIn) api.removeFromWatchlist(itemId) else api.addToWatchlist(ItemIdBody(itemId))
            }
            if (result.isFailure) {
                // Rollback si la llamada falló.
                if (wasIn) WatchlistBus.add(itemId) else WatchlistBus.remove(itemId)
            }
        }
    }
}
