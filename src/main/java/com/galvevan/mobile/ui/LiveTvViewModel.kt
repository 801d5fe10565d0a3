/*
 * Holds the live TV screen state in one StateFlow and drives it from server calls and locally
 * stored preferences. On creation, load reads favorites, recents, the last channel and the tier
 * from prefs. It then fetches that tier's categories and selects the synthetic all-channels entry,
 * which fetches channels and then their EPG. Category selection, search and tier changes each
 * cancel the coroutine jobs they would race with, so the latest request is the one that writes
 * channels or EPG. The sidebar is derived from realCats plus the tier-filtered favorites and
 * recents, so any change to those is followed by rebuildCategories.
 */
package com.galvevan.mobile.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvevan.mobile.data.GalvevanClient
import com.galvevan.mobile.data.LiveCategory
import com.galvevan.mobile.data.LiveChannel
import com.galvevan.mobile.data.LiveTvPrefs
import com.galvevan.mobile.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * LiveTvViewModel — estado de la TV en vivo + EPG.
 */
class LiveTvViewModel(app: Application) : AndroidViewModel(app) {

    private val store = SessionStore(app)
    private val prefs = LiveTvPrefs(app)

    private val _state = MutableStateFlow(LiveTvUiState())
    val state: StateFlow<LiveTvUiState> = _state.asStateFlow()

    /**
     * Server categories for the current tier after reorder, without the synthetic entries;
     * displayCategories derives the sidebar from it, and an empty list here gives an empty
     * sidebar.
     */
    private var realCats: List<LiveCategory> = emptyList()
    /**
     * There is one handle per kind of background work, and each new request of that kind cancels
     * the previous one so a stale response cannot overwrite newer state.
     */
    private var searchJob: Job? = null
    private var channelJob: Job? = null
    private var tierJob: Job? = null
    private var epgJob: Job? = null
    /**
     * Not persisted here; it starts off and only setKidsMode changes it.
     */
    private var kidsMode = false

    /** Orden editorial de categorías: estas van primero, en este orden. */
    private val topOrder: List<Long> = listOf(
        45, 136, 106, 97, 35, 27, 24, 88, 178, 176,
        179, 177, 86, 28, 21, 87, 90, 23, 50
    )

    /**
     * Loading starts at construction, so the flow switches to the loading state before any
     * collector sees server data.
     */
    init {
        load()
    }

    // --- Modo niños / gating (helpers) ---
    private fun filterKids(list: List<LiveChannel>): List<LiveChannel> =
        if (kidsMode) list.filter { it.categoryId != ADULT_CAT_ID } else list

    /**
     * Entering kids mode drops adult-category channels from the visible list, clears an adult
     * current channel and moves the selection off the adult category. Leaving kids mode only
     * rebuilds the sidebar, and the channel list is not refetched here.
     */
    fun setKidsMode(kids: Boolean) {
        if (kidsMode == kids) return
        kidsMode = kids
        rebuildCategories()
        if (!kids) return
        val current = _state.value.currentChannel
        _state.value = _state.value.copy(
            channels = filterKids(_state.value.channels),
            currentChannel = if (current?.categoryId == ADULT_CAT_ID) null else current,
        )
        if (_state.value.selectedCategoryId == ADULT_CAT_ID) {
            // selectCategory then fetches that category's channels; if no non-adult real category
            // exists, the selection is left as is.
            realCats.firstOrNull { it.id != ADULT_CAT_ID }?.let { selectCategory(it.id) }
        }
    }

    /** Reordena las categorías reales: primero las de topOrder (en su orden),
     *  el resto al final en su orden original del servidor. */
    private fun reorder(cats: List<LiveCategory>): List<LiveCategory> {
        val byId = cats.associateBy { it.id }
        val seen = HashSet<Long>()
        // The seen set keeps an id repeated in topOrder from appearing twice, and topOrder ids the
        // server did not return are skipped by mapNotNull.
        val top = topOrder.mapNotNull { id -> if (seen.add(id)) byId[id] else null }
        val topIds = top.map { it.id }.toSet()
        // The remaining categories keep server order. For example, server order [10, 27, 45] gives
        // [45, 27, 10], since 45 precedes 27 in topOrder and 10 is not in it.
        return top + cats.filter { it.id !in topIds }
    }

    /**
     * Favorites and recents are stored across tiers; only those matching the current tier are
     * shown, minus adult channels in kids mode.
     */
    private fun tierFavorites() = filterKids(_state.value.favorites.filter { it.tier == _state.value.tier })
    private fun tierRecents()   = filterKids(_state.value.recents.filter { it.tier == _state.value.tier })

    /** Sidebar completa: TODOS + Favoritos + Recientes (si aplica) + reales ordenadas. */
    private fun displayCategories(): List<LiveCategory> {
        if (realCats.isEmpty()) return emptyList()
        val out = ArrayList<LiveCategory>()
        out.add(LiveCategory(ALL_CAT_ID, "TODOS", realCats.filter { !(kidsMode && it.id == ADULT_CAT_ID) }.sumOf { it.count }))
        val favs = tierFavorites()
        val recs = tierRecents()
        // These synthetic entries appear only when non-empty, so their counts follow the tier and
        // kids-mode filters above.
        if (favs.isNotEmpty()) out.add(LiveCategory(FAV_CAT_ID, "★ Favoritos", favs.size))
        if (recs.isNotEmpty()) out.add(LiveCategory(RECENT_CAT_ID, "Recientes", recs.size))
        out.addAll(realCats.filter { !(kidsMode && it.id == ADULT_CAT_ID) })
        return out
    }

    private fun rebuildCategories() {
        _state.value = _state.value.copy(categories = displayCategories())
    }

    /** URL absoluta del stream de un canal. */
    fun streamUrlFor(channel: LiveChannel): String {
        // A trailing slash is trimmed so joining with a path that starts with a slash does not
        // double it. serverUrl stays empty until load succeeds.
        val base = _state.value.serverUrl.trimEnd('/')
        // A blank channel URL falls back to the server stream path built from the channel id.
        val path = channel.streamUrl.ifBlank { "/api/v1/livetv/stream/${channel.id}.ts" }
        // Paths starting with http, in any case, are treated as absolute and returned unchanged.
        return if (path.startsWith("http", ignoreCase = true)) path else base + path
    }

    /** Registra el canal actual, lo memoriza (último) y lo añade a Recientes. */
    fun setCurrentChannel(channel: LiveChannel) {
        // The last channel is persisted so load can reopen it. The list addRecent returns replaces
        // the in-memory recents, and the sidebar is rebuilt since the Recientes entry may appear
        // or change count.
        prefs.setLastChannel(channel)
        val recents = prefs.addRecent(channel)
        _state.value = _state.value.copy(currentChannel = channel, recents = recents)
        rebuildCategories()
    }

    /** Activa/desactiva favorito de un canal. */
    fun toggleFavorite(channel: LiveChannel) {
        // prefs returns the updated favorites list, which becomes the state; when Favorites is the
        // open category, its channel list is refreshed at once.
        val favs = prefs.toggleFavorite(channel)
        _state.value = _state.value.copy(favorites = favs)
        if (_state.value.selectedCategoryId == FAV_CAT_ID) {
            _state.value = _state.value.copy(channels = tierFavorites())
        }
        rebuildCategories()
    }

    /**
     * Checks favorites of every tier, not only the current one.
     */
    fun isFavorite(id: Long): Boolean = _state.value.favorites.any { it.id == id }

    fun markFirstFrameShown() {
        // Sets the flag once; later calls leave the state untouched.
        if (!_state.value.firstFrameShown)
            _state.value = _state.value.copy(firstFrameShown = true)
    }

    fun load() {
        val favs = prefs.favorites()
        val recs = prefs.recents()
        val startChannel = prefs.lastChannel()
        val startTier = prefs.tier()
        // The state is replaced whole, so every field not passed here goes back to its
        // LiveTvUiState default, while prefs-backed values survive.
        _state.value = LiveTvUiState(isLoading = true, tier = startTier, favorites = favs,
            recents = recs, currentChannel = startChannel)
        viewModelScope.launch {
            val session = store.load()
            // Without a stored session nothing is fetched, and the error stays until load runs
            // again.
            if (session == null) {
                _state.value = _state.value.copy(isLoading = false, error = "Sesión no disponible")
                return@launch
            }
            val api = GalvevanClient.create(session.serverUrl, session.token)
            try {
                val cats = api.liveCategories(startTier).categories
                realCats = reorder(cats)
                // serverUrl and token reach the state only on success, and streamUrlFor depends on
                // serverUrl.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = null,
                    serverUrl = session.serverUrl,
                    token = session.token,
                    categories = displayCategories(),
                )
                // ALL_CAT_ID fetches every channel of the tier with no category filter, which on
                // premium also triggers default favorite seeding.
                if (realCats.isNotEmpty()) selectCategory(ALL_CAT_ID)
            } catch (e: Exception) {
                // realCats keeps its earlier value when this request fails.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "No se pudo cargar la TV en vivo"
                )
            }
        }
    }

    fun setTier(newTier: String) {
        if (newTier == _state.value.tier) return
        // Only these two tier names are accepted; any other is ignored without an error.
        if (newTier != "premium" && newTier != "baja") return
        prefs.setTier(newTier)
        // In-flight category, channel and search jobs are cancelled so results for the old tier
        // cannot land after the switch.
        tierJob?.cancel(); channelJob?.cancel(); searchJob?.cancel()

        // The current channel is cleared and isSearching set, so the UI shows loading until the
        // new tier's channels arrive or the category request fails.
        _state.value = _state.value.copy(
            error = null, tier = newTier, categories = emptyList(), selectedCategoryId = null,
            channels = emptyList(), isSearching = true, searchQuery = "", currentChannel = null,
        )
        tierJob = viewModelScope.launch {
            val session = store.load() ?: return@launch
            val api = GalvevanClient.create(session.serverUrl, session.token)
            val cats = try {
                reorder(api.liveCategories(newTier).categories)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a newer setTier cancelling this job does not
                // write an error.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(
                    isSearching = false, categories = emptyList(), error = "No se pudo cargar la TV en vivo"
                )
                return@launch
            }
            realCats = cats
            _state.value = _state.value.copy(categories = displayCategories())
            // A tier with no categories stops here, with nothing selected.
            if (realCats.isEmpty()) {
                _state.value = _state.value.copy(isSearching = false)
                return@launch
            }
            selectCategory(ALL_CAT_ID)
        }
    }

    fun selectCategory(categoryId: Long) {
        // Favorites and Recents come from prefs without a channel request; only their EPG is
        // fetched. A fetch still in flight for an earlier selection is cancelled so it can't
        // overwrite them.
        channelJob?.cancel()
        if (categoryId == FAV_CAT_ID) {
            val favs = tierFavorites()
            _state.value = _state.value.copy(
                selectedCategoryId = categoryId, channels = favs,
                isSearching = false, searchQuery = "",
            )
            fetchEpg(favs)
            return
        }
        if (categoryId == RECENT_CAT_ID) {
            val recs = tierRecents()
            _state.value = _state.value.copy(
                selectedCategoryId = categoryId, channels = recs,
                isSearching = false, searchQuery = "",
            )
            fetchEpg(recs)
            return
        }
        // The ALL entry maps to a request with no category filter.
        val catParam = if (categoryId == ALL_CAT_ID) null else categoryId
        _state.value = _state.value.copy(
            selectedCategoryId = categoryId, isSearching = true,
            searchQuery = "", channels = emptyList()
        )
        fetchChannels(categoryId = catParam, query = null)
    }

    /**
     * The query is shown at once but fetched only after 350 ms with no newer call, since each call
     * cancels the previous job. A blank query restores the selected category's list, and a
     * non-blank one searches every category of the tier.
     */
    fun search(text: String) {
        _state.value = _state.value.copy(searchQuery = text)
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350)
            if (text.isBlank()) {
                _state.value.selectedCategoryId?.let { selectCategory(it) }
            } else {
                _state.value = _state.value.copy(isSearching = true)
                fetchChannels(categoryId = null, query = text)
            }
        }
    }

    private fun fetchChannels(categoryId: Long?, query: String?) {
        channelJob?.cancel()
        channelJob = viewModelScope.launch {
            val session = store.load() ?: return@launch
            val api = GalvevanClient.create(session.serverUrl, session.token)
            val tier = _state.value.tier
            // A failed request yields an empty list rather than an error, so the UI shows no
            // channels with isSearching false.
            val fetched = runCatching { api.liveChannels(tier, categoryId, query).channels }
                .getOrElse { if (it is CancellationException) throw it else emptyList() }
            // Premium, sin categoría ni búsqueda: siembra los favoritos por defecto (una vez).
            if (_state.value.tier == "premium" && categoryId == null && query == null) maybeSeedDefaultFavorites(fetched)
            val channels = filterKids(fetched)
            // A set current channel is kept; otherwise the first visible channel becomes current
            // without being persisted or added to recents, and with no channels it stays null.
            val current = _state.value.currentChannel ?: channels.firstOrNull()
            _state.value = _state.value.copy(
                channels = channels, isSearching = false,
                currentChannel = current,
            )
            fetchEpg(channels)
        }
    }

    /**
     * Pide al servidor la EPG (ahora/siguiente) de los primeros 500 canales visibles.
     */
    private fun fetchEpg(channels: List<LiveChannel>) {
        // An empty list leaves the previous EPG in state.
        if (channels.isEmpty()) return
        // An older request still in flight is cancelled, so its map can't replace this one's.
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            val session = store.load() ?: return@launch
            val api = GalvevanClient.create(session.serverUrl, session.token)
            // At most 500 ids go into one comma-separated request parameter.
            val ids = channels.take(500).joinToString(",") { it.id.toString() }
            // Any failure leaves the previous EPG unchanged.
            val data = runCatching { api.liveEpg(ids) }.getOrNull() ?: return@launch
            // Server keys are strings, and keys that are not numeric ids are dropped.
            val mapped = data.mapNotNull { (k, v) ->
                k.toLongOrNull()?.let { it to v }
            }.toMap()
            _state.value = _state.value.copy(epg = mapped)
        }
    }

    /**
     * Siembra los favoritos por defecto (una sola vez). Los favoritos ya
     * marcados permanecen. No pisa favoritos existentes ni re-agrega si el
     * usuario quitó los defaults.
     */
    private fun maybeSeedDefaultFavorites(premiumChannels: List<LiveChannel>) {
        // The seeded flag is set only after a merge, so the defaults are added at most once per
        // prefs store.
        if (prefs.favoritesSeeded()) return
        val toSeed = premiumChannels.filter { it.id in DEFAULT_FAVORITE_IDS }
        if (toSeed.isEmpty()) return // aún no llegó la lista de premium; reintentará
        val current = prefs.favorites()
        val known = current.map { it.id }.toHashSet()
        // Existing favorites keep their order, and defaults are appended in fetch order without
        // duplicates: current [6130, 9] with fetched defaults 6130 and 6730 gives [6130, 9, 6730].
        val merged = current + toSeed.filter { it.id !in known }
        prefs.setFavorites(merged)
        prefs.markFavoritesSeeded()
        _state.value = _state.value.copy(favorites = merged)
        rebuildCategories()
    }

    companion object {
        // "Todos" siempre primero; "Favoritos" y "Recientes" debajo.
        // Sentinelas negativas para que no colisionen con categorías reales.
        const val ALL_CAT_ID: Long = -3L
        const val FAV_CAT_ID: Long = -1L
        const val RECENT_CAT_ID: Long = -2L
        // Categoría de adultos — oculta en modo niños.
        const val ADULT_CAT_ID: Long = 56L
        /**
         * maybeSeedDefaultFavorites matches these against channel ids from an unfiltered premium
         * fetch.
         */
        val DEFAULT_FAVORITE_IDS: Set<Long> = setOf(
            6730, 6695, 6620, 6140, 6137, 6136, 6591, 6380, 6659, 6655,
            6654, 6593, 6671, 6734, 6670, 6664, 6661, 6660, 6658, 6594,
            6584, 6585, 6583, 6408, 6407, 6406, 6397, 6399, 6405, 6396,
            6145, 6193, 6128, 6132, 6130, 6134, 6135, 6144, 6126, 6127,
        )
    }
}
