package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.HomeSection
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
 * Estado del idle de Buscar: filas curadas ("Populares",
 * "Recién agregado") para que el usuario no vea pantalla vacía al entrar.
 */
class SearchIdleViewModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)

    private val _rows = MutableStateFlow<List<HomeSection>>(emptyList())
    val rows: StateFlow<List<HomeSection>> = _rows.asStateFlow()

    private var loaded = false

    fun load() {
        if (loaded) return
        // Set before launching so repeat calls during a load don't start another; only the catch
        // clears it, allowing a retry.
        loaded = true
        viewModelScope.launch {
            val session = store.load() ?: return@launch
            try {
                // A failure here lands in the catch, so the next load() tries again.
                val api = GalvevanClient.create(session.serverUrl, session.token)
                // Catálogo una sola vez y derivar ambas filas.
                val (heroItems, movies) = coroutineScope {
                    // Each fetch falls back to an empty list on its own, so one failing call
                    // empties only its row and never reaches the catch.
                    val hero = async { runCatching { api.heroFeed() }.getOrDefault(emptyList()) }
                    val catalog = async {
                        // At most 500 movies are ranked.
                        runCatching { api.itemsByType("movie", 500) }.getOrDefault(emptyList())
                            .dedupByTmdbId()
                            .filterDisplayable()
                    }
                    hero.await() to catalog.await()
                }
                val popular = heroItems.take(12)
                // Año más reciente primero; a igual año (o sin año), id mayor primero.
                val estrenos = movies
                    .sortedWith(
                        compareByDescending<MediaItem> { it.year?.toIntOrNull() ?: 0 }
                            .thenByDescending { it.id }
                    )
                    .take(12)

                // Empty rows are omitted; both empty leaves rows empty.
                val sections = buildList {
                    if (popular.isNotEmpty()) add(
                        HomeSection("search-popular", "Populares en Nubecine", popular)
                    )
                    if (estrenos.isNotEmpty()) add(
                        HomeSection("search-estrenos", "Recién agregado", estrenos)
                    )
                }
                _rows.value = sections
            } catch (_: Exception) {
                // Si falla el fetch dejamos el idle vacío sin romper la UI.
                loaded = false
            }
        }
    }
}
