/*
 * Builds the home screen state for the stored session and exposes it as a StateFlow that starts at
 * Loading. load fetches the hero feed, continue-watching, watchlist and home sections in parallel,
 * with each falling back to an empty list on failure. It then refreshes the watchlist bus and the
 * continue widget, and publishes Ready or Error. removeFromContinue acts only on a Ready state: it
 * drops the item locally, broadcasts zero progress and saves zero progress on the server.
 */
package com.galvevan.mobile.ui

import android.app.Application
import android.util.Log
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.ProgressBody
import com.galvevan.mobile.data.ProgressBus
import com.galvevan.mobile.data.SessionStore
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.data.WidgetCache
import com.galvevan.mobile.data.dedupByTmdbId
import com.galvevan.mobile.data.dedupSectionItems
import com.galvevan.mobile.widget.ContinueWidget
import java.text.Normalizer
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    private val _state = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val state: StateFlow<HomeUiState> = _state.asStateFlow()

    init {
        // load is public, so it can be run again to refresh; each run first resets the state to
        // Loading.
        load()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = HomeUiState.Loading
            // A missing session ends the load with an Error before any network call is made.
            val session = store.load() ?: run {
                _state.value = HomeUiState.Error("Sesión no disponible")
                return@launch
            }

            try {
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Las 4 llamadas en paralelo.
                val loaded = coroutineScope {
                    val heroD = async { runCatching { api.heroFeed() }.getOrDefault(emptyList()) }
                    val continueD = async {
                        runCatching { api.continueWatching() }.getOrDefault(emptyList()).dedupByTmdbId()
                    }
                    val watchlistD = async {
                        runCatching { api.watchlist() }.getOrDefault(emptyList()).dedupByTmdbId()
                    }
                    val sectionsD = async {
                        runCatching { api.home() }.getOrDefault(emptyList()).dedupSectionItems()
                    }
                    HomeLoad(heroD.await(), continueD.await(), watchlistD.await(), sectionsD.await())
                }
                val heroItems = loaded.hero
                val continueItems = loaded.continueRow
                val watchlistItems = loaded.watchlistRow
                val sourceSections = loaded.sections
                // Se siembra el bus con toda la lista de seguimiento.
                WatchlistBus.replaceAll(watchlistItems.map { it.id })
                val heroItem = heroItems.firstOrNull()
                // Rows are always ordered continue, then watchlist, then server sections, and any
                // empty row is left out; for example, an empty watchlist produces no "Mi lista"
                // row.
                val sections = buildList {
                    if (continueItems.isNotEmpty()) {
                        add(HomeSection("continue", "Continuar viendo", continueItems))
                    }
                    if (watchlistItems.isNotEmpty()) {
                        add(HomeSection("watchlist", "Mi lista", watchlistItems))
                    }
                    addAll(sourceSections.filter { it.items.isNotEmpty() })
                }
                // Widget de inicio: mismo orden que "Continuar viendo" de la app.
                viewModelScope.launch {
                    runCatching {
                        val appCtx = getApplication<Application>()
                        WidgetCache.save(appCtx, continueItems)
                        ContinueWidget().updateAll(appCtx)
                    }
                }
                // Error is chosen only when there are no rows and no hero item; a hero item alone
                // is enough for Ready.
                _state.value = if (sections.isEmpty() && heroItem == null) {
                    HomeUiState.Error("El catálogo está vacío todavía.")
                } else {
                    // Se deduplica por id y por clave de contenido, y se recorta a 6 entradas.
                    val heroSlides = heroItems
                        .distinctBy { it.id }
                        .distinctBy { contentDedupKey(it) }
                        .take(6)
                    // Diagnóstico del carrusel (tag "GalvevanHome").
                    Log.i(
                        "GalvevanHome",
                        "heroCarousel=" + heroSlides.joinToString { "${it.id}:${it.title}" },
                    )
                    HomeUiState.Ready(sections, heroItem, heroSlides)
                }
            } catch (e: Exception) {
                // This is reached by failures outside the four wrapped calls, such as client
                // creation.
                _state.value = HomeUiState.Error("No se pudo cargar el catálogo")
            }
        }
    }

    /** Quitar el título de "Continuar viendo" (guardar progreso 0 en backend). */
    fun removeFromContinue(item: MediaItem) {
        val ready = _state.value as? HomeUiState.Ready ?: return
        // Any row left empty, such as continue after its last item is removed, is dropped.
        val newSections = ready.rows.map { section ->
            if (section.id == "continue") section.copy(items = section.items.filter { it.id != item.id }) else section
        }.filter { it.items.isNotEmpty() }
        // The state updates before the server call. A failed save is swallowed by runCatching, and
        // the local removal is not rolled back.
        _state.value = ready.copy(rows = newSections)
        // Propagar a las demás pestañas.
        ProgressBus.publish(item.id, 0.0)
        viewModelScope.launch {
            // Without a session, only the local update and the bus publish take effect.
            val session = store.load() ?: return@launch
            runCatching {
                GalvevanClient.create(session.serverUrl, session.token).saveProgress(item.id, ProgressBody(0.0))
            }
        }
    }

    /**
     * Example: with no tmdb ids, the title "Café Noir!" is NFD-split so é becomes e plus a
     * combining mark, the mark is removed, the text is lowercased and the punctuation is stripped,
     * giving "cafenoir". A title with no ASCII letters or digits falls back to "id:" plus the item
     * id.
     */
    companion object {
        /** Clave de contenido estable: tmdb, luego stmdb, luego el título normalizado, y por último el id. */
        fun contentDedupKey(item: MediaItem): String =
            item.tmdbId?.let { "tmdb:$it" }
                ?: item.seriesTmdbId?.let { "stmdb:$it" }
                ?: Normalizer.normalize(item.title, Normalizer.Form.NFD)
                    .replace("\\p{Mn}+".toRegex(), "")
                    .lowercase()
                    .replace("[^a-z0-9]".toRegex(), "")
                    .ifEmpty { "id:${item.id}" }
    }
}
