/*
 * Renders the home tab from the view model's state: a pulsing skeleton while loading, an error
 * with a retry button, or the ready feed. In the ready case, a saved category filter narrows the
 * section rows by media type, and a lazy list shows them under a hero (a carousel or a single
 * card) and a Top 10 row. The item waiting for removal and the item whose action sheet is open are
 * set by row callbacks and cleared by the dialog or sheet. Each time the player bus reports the
 * player closing, the tab calls load() again.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.PlayerActiveBus
import com.galvevan.mobile.data.User
import com.galvevan.mobile.ui.HomeUiState
import com.galvevan.mobile.ui.HomeViewModel
import com.galvevan.mobile.ui.components.HeroCard
import com.galvevan.mobile.ui.components.HeroCarousel
import com.galvevan.mobile.ui.components.HomeCategoryChips
import com.galvevan.mobile.ui.components.HomeCategoryFilter
import com.galvevan.mobile.ui.components.ItemQuickActionsSheet
import com.galvevan.mobile.ui.components.TopTenRow
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnSoftGray
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

@Composable
fun HomeTab(
    user: User,
    viewModel: HomeViewModel = viewModel(),
    onItemClick: (MediaItem) -> Unit = {},
    onPlayClick: (MediaItem) -> Unit = onItemClick,
) {
    // Every new HomeUiState value recomposes the tab, and the when below picks one of the three
    // screens for it.
    val state by viewModel.state.collectAsState()
    // Item pendiente de confirmación para sacar de "Seguir viendo".
    var removeTarget by remember { mutableStateOf<MediaItem?>(null) }
    // Item con la hoja de acciones abierta (long-press).
    var sheetItem by remember { mutableStateOf<MediaItem?>(null) }
    // El reproductor guarda el progreso al cerrarse: entonces se recarga "Continuar viendo".
    LaunchedEffect(viewModel) {
        // drop(1) throws away the first value seen after collection starts, so the starting state
        // never reloads, and the filter passes only changes to inactive. Example: active false,
        // true, false gives one load(). The effect is keyed on viewModel, so it restarts if a
        // different instance is passed.
        PlayerActiveBus.state.map { it.active }.distinctUntilChanged().drop(1).filter { !it }.collect { viewModel.load() }
    }
    // The dark background sits behind all three states, so the screen keeps the same backdrop when
    // it switches between them.
    Box(Modifier.fillMaxSize().background(KnDeepBlack), contentAlignment = Alignment.TopStart) {
        when (val s = state) {
            is HomeUiState.Loading -> HomeLoadingScreen()
            is HomeUiState.Error -> HomeErrorScreen(s.message, viewModel::load)
            is HomeUiState.Ready -> HomeReadyScreen(
                ready = s,
                onItemClick = onItemClick,
                onPlayClick = onPlayClick,
                onRemoveFromContinue = { removeTarget = it },
                onItemLongPress = { sheetItem = it },
            )
        }
    }

    // Hoja de acciones (long-press).
    sheetItem?.let { item ->
        ItemQuickActionsSheet(
            item = item,
            onPlay = onPlayClick,
            onDetails = onItemClick,
            onDismiss = { sheetItem = null },
        )
    }

    // The dialog shows only while removeTarget is set. Confirming calls removeFromContinue and
    // then clears the target. Cancelling or dismissing only clears it and never touches the view
    // model.
    removeTarget?.let { item ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(onClick = { viewModel.removeFromContinue(item); removeTarget = null }) { Text("Quitar") }
            },
            dismissButton = {
                TextButton(onClick = { removeTarget = null }) { Text("Cancelar") }
            },
            title = { Text("¿Quitar de Seguir viendo?") },
            text = { Text("\"${item.displayTitle}\" saldrá de la fila y su progreso se reinicia.", color = Color.White.copy(alpha = .6f)) },
            containerColor = Color(0xFF1C1E22),
        )
    }
}

@Composable
private fun HomeLoadingScreen() {
    // Alpha goes from 0.05 to 0.14 over 700 ms, then back, without end, so every skeleton block
    // shares one shade and they all pulse together.
    val pulse = rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = .05f,
        targetValue = .14f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "skeleton-alpha",
    )
    // pulse.value is read during composition, so the skeleton recomposes on each animation frame.
    val shade = Color.White.copy(alpha = pulse.value)
    Column(
        Modifier.fillMaxSize().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This is the only weighted child, so it takes all the height left after the fixed title
        // bars and card rows. The 0.62 value would matter only next to other weights.
        Box(Modifier.fillMaxWidth().weight(.62f).background(shade))
        Spacer(Modifier.height(20.dp))
        // Two placeholder sections, each a 120×14 dp title bar above a row of 104×148 dp cards.
        repeat(2) {
            Box(
                Modifier
                    .padding(start = 16.dp, bottom = 8.dp)
                    .size(width = 120.dp, height = 14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(shade),
            )
            Row(
                Modifier.padding(start = 16.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(4) {
                    Box(
                        Modifier
                            .size(width = 104.dp, height = 148.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(shade),
                    )
                }
            }
        }
    }
}

/** Explorar y Novedades pasan su propio [button]. */
@Composable
internal fun HomeErrorScreen(
    message: String,
    onRetry: () -> Unit,
    button: @Composable RowScope.() -> Unit = { Text("Reintentar", color = Color.White) },
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = KnSoftGray, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        // The button slot is a RowScope lambda because TextButton's content is a row, so Explorar
        // and Novedades can swap the label while onRetry stays the action.
        TextButton(onClick = onRetry, content = button)
    }
}

@Composable
private fun HomeReadyScreen(
    ready: HomeUiState.Ready,
    onItemClick: (MediaItem) -> Unit,
    onPlayClick: (MediaItem) -> Unit,
    onRemoveFromContinue: (MediaItem) -> Unit = {},
    onItemLongPress: ((MediaItem) -> Unit)? = null,
) {
    // The filter is stored by its enum name as a String, so rememberSaveable can keep it across
    // recreation.
    var selectedFilterName by rememberSaveable { mutableStateOf(HomeCategoryFilter.All.name) }
    // A saved name that matches no entry falls back to All instead of failing.
    val filter = HomeCategoryFilter.entries.firstOrNull { it.name == selectedFilterName }
        ?: HomeCategoryFilter.All
    // Recomputed only when the rows or the filter change. With All, the rows pass through
    // unchanged. Otherwise each row keeps only matching items, and rows left empty are dropped, so
    // a whole section can vanish under a filter.
    val filteredRows = remember(ready.rows, filter) {
        ready.rows
            .let { rows ->
                if (filter == HomeCategoryFilter.All) {
                    rows
                } else {
                    rows.map { row ->
                        row.copy(
                            items = row.items.filter { item ->
                                when (filter) {
                                    // An item with mediaType null and seriesTmdbId 42 counts as a
                                    // series here and not as a movie.
                                    HomeCategoryFilter.Series ->
                                        item.mediaType.equals("tv", ignoreCase = true) || item.seriesTmdbId != null
                                    // Movies are items typed "movie" in any case, plus untyped
                                    // items with no series id.
                                    HomeCategoryFilter.Movies ->
                                        item.mediaType.equals("movie", ignoreCase = true) ||
                                            (item.mediaType == null && item.seriesTmdbId == null)
                                    else -> true
                                }
                            },
                        )
                    }.filter { it.items.isNotEmpty() }
                }
            }
    }

    // The chips come after the content, so they are drawn over the list, pinned 40 dp from the
    // top, and do not scroll with it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HomeContent(
            ready = ready,
            list = filteredRows,
            onItemClick = onItemClick,
            onPlayClick = onPlayClick,
            onRemoveFromContinue = onRemoveFromContinue,
            onItemLongPress = onItemLongPress,
        )
        HomeCategoryChips(
            selected = filter,
            onSelected = { selectedFilterName = it.name },
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 40.dp),
        )
    }
}

@Composable
private fun HomeContent(
    ready: HomeUiState.Ready,
    list: List<HomeSection>,
    onItemClick: (MediaItem) -> Unit,
    onPlayClick: (MediaItem) -> Unit,
    onRemoveFromContinue: (MediaItem) -> Unit = {},
    onItemLongPress: ((MediaItem) -> Unit)? = null,
) {
    // The list and the hero fade read this same scroll state.
    val scrollState = rememberLazyListState()

    // Reading the scroll state inside graphicsLayer updates the transform at draw time without
    // recomposing. Example: a layer 800 px tall scrolled 360 px moves down 180 px (half speed) and
    // gets alpha 1 − 360/720 = 0.5. It is fully transparent by 720 px.
    val fadeModifier = Modifier.graphicsLayer {
        if (scrollState.firstVisibleItemIndex == 0) {
            val offset = scrollState.firstVisibleItemScrollOffset.toFloat()
            translationY = offset * 0.5f
            alpha = (1f - (offset / (size.height * 0.9f))).coerceIn(0f, 1f)
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), state = scrollState) {
        // The carousel wins whenever it has items. The single hero card is used only when the
        // carousel is empty and hero is non-null. With neither, no hero item is emitted. Both take
        // 82% of the viewport height.
        if (ready.heroCarousel.isNotEmpty()) {
            item(key = "hero-carousel") {
                HeroCarousel(
                    items = ready.heroCarousel,
                    onPlay = onPlayClick,
                    onDetails = onItemClick,
                    modifier = Modifier
                        .fillParentMaxHeight(0.82f)
                        .then(fadeModifier),
                )
                Spacer(Modifier.height(24.dp))
            }
        } else {
            ready.hero?.let { hero ->
                item(key = "hero") {
                    HeroCard(
                        item = hero,
                        onPlay = onPlayClick,
                        onDetails = onItemClick,
                        modifier = Modifier
                            .fillParentMaxHeight(0.82f)
                            .then(fadeModifier),
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        // Fila "Top 10" numerada.
        // Usa la sección top10 del backend si existe; si no, arma la lista con el carrusel y la primera fila del feed.
        val top10SectionFromBackend = ready.rows.firstOrNull { it.id == "top10" }
        // This uses ready.rows, not the filtered list, so the Top 10 row ignores the category
        // filter. The backend section is deduplicated by id and capped at 10. The fallback joins
        // carousel items with the first row that is neither "continue" nor "watchlist", then
        // deduplicates by id and by contentDedupKey before keeping 10.
        val top10 = top10SectionFromBackend
            ?.items
            ?.distinctBy { it.id }
            ?.take(10)
            ?: buildList {
                addAll(ready.heroCarousel)
                // If no row other than "continue" or "watchlist" exists, the fallback holds only
                // the carousel items.
                ready.rows.firstOrNull { it.id != "continue" && it.id != "watchlist" }?.items?.let(::addAll)
            }
                .distinctBy { it.id }
                .distinctBy { HomeViewModel.contentDedupKey(it) }
                .take(10)
        // When both sources are empty, no Top 10 item is added at all.
        if (top10.isNotEmpty()) {
            item(key = "top-10") {
                TopTenRow(
                    section = HomeSection(
                        id = "top10",
                        title = top10SectionFromBackend?.title ?: "Top 10 en Lumora hoy",
                        items = top10,
                    ),
                    onItemClick = onItemClick,
                )
            }
        }

        // The top10 section is removed here because it is already shown above as the numbered row.
        val feedRows = list.filter { it.id != "top10" }
        // Emits one HomeSectionRow per remaining filtered section, with keys and content types
        // built from feedRows.
        items(feedRows.size, key = ItemKeyAt({ it.id }, feedRows), contentType = ItemContentTypeAt(NullItemContentType, feedRows)) { index ->
            HomeSectionRow(
                section = feedRows[index],
                onItemClick = onItemClick,
                onRemoveFromContinue = onRemoveFromContinue,
                onItemLongPress = onItemLongPress,
            )
        }

        // A fixed 40 dp spacer always ends the list, even when no section rows remain.
        item(key = "bottom-spacer") { Spacer(Modifier.height(40.dp)) }
    }
}
