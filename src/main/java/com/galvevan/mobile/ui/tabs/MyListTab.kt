/*
 * Shows the saved list as a tab. The view model's state picks one of four bodies: a spinner, error
 * text, an empty placeholder or a poster grid. The shared watchlist id set only serves as a reload
 * trigger. The tab also owns the long-press selection, which drives a quick-actions sheet drawn on
 * top of the screen.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.WatchlistBus
import com.galvevan.mobile.ui.MyListUiState
import com.galvevan.mobile.ui.MyListViewModel
import com.galvevan.mobile.ui.components.EmptyState
import com.galvevan.mobile.ui.components.ItemQuickActionsSheet
import com.galvevan.mobile.ui.components.PosterCard
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnSoftGray

/**
 * Pestaña "Mi lista": muestra la lista guardada (vía [MyListViewModel]) en una grilla.
 *
 * Se vuelve a cargar automáticamente cada vez que [WatchlistBus.ids] cambia, usando
 * `LaunchedEffect(ids)` enganchado directo al `Set<Long>` global compartido -- así quitar un
 * título actualiza la grilla al instante, sin necesidad de recargar a mano.
 *
 * Tocar un poster llama a [onItemClick]; mantenerlo presionado abre la hoja de acciones rápidas
 * ([com.galvevan.mobile.ui.components.ItemQuickActionsSheet]).
 */
@Composable
fun MyListTab(
    viewModel: MyListViewModel = viewModel(),
    onItemClick: (MediaItem) -> Unit = {},
    onPlayItem: (MediaItem) -> Unit = onItemClick,
) {
    val state by viewModel.state.collectAsState()
    // The collected set is read only as the effect key below; the grid content itself always comes
    // from the view model state.
    val watchlistIds by WatchlistBus.ids.collectAsState()
    // A null value means the quick-actions sheet is hidden; any non-null item means it is shown
    // for that item.
    var selected by remember { mutableStateOf<MediaItem?>(null) }

    // The effect runs on first composition and again whenever the set stops being equal to the
    // previous one, cancelling the earlier run. For example, removing 42 from {7, 42} yields {7},
    // which is a new key and so triggers a new load.
    LaunchedEffect(watchlistIds) { viewModel.load() }

    Column(Modifier.fillMaxSize().background(KnDeepBlack)) {
        Text(
            "Mi lista",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        )
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Binding the state to a local lets the branches read s.message and s.items through
            // smart casts.
            when (val s = state) {
                is MyListUiState.Loading -> LoadingBox()
                is MyListUiState.Error -> ErrorBox(s.message)
                is MyListUiState.Empty -> EmptyMyList()
                is MyListUiState.Ready -> MyListGrid(s.items, onItemClick) { selected = it }
            }
        }
    }

    // The sheet is emitted after the Column so it overlays the grid. Because onPlayItem defaults
    // to onItemClick, Play and Details do the same thing unless a caller passes a separate play
    // handler.
    selected?.let { item ->
        ItemQuickActionsSheet(
            item = item,
            onPlay = onPlayItem,
            onDetails = onItemClick,
            onDismiss = { selected = null },
        )
    }
}

@Composable
internal fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = KnBrandOrange, strokeWidth = 2.5.dp)
    }
}

@Composable
private fun ErrorBox(message: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message, color = KnSoftGray, fontSize = 14.sp)
    }
}

@Composable
private fun EmptyMyList() {
    EmptyState(
        icon = Icons.Outlined.BookmarkBorder,
        title = "Tu lista está vacía",
        subtitle = "Andá al detalle de una peli o serie y tocá \"+ Mi lista\" para guardarla acá.",
    )
}

@Composable
private fun MyListGrid(
    list: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    onItemLongPress: ((MediaItem) -> Unit)? = null,
) {
    // Adaptive fits as many columns of at least 116dp as the width allows. On a 412dp screen, the
    // 380dp left after padding plus 10dp spacing, divided by 126dp, gives 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(116.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keying by id keeps each card's state attached to its item when a removal shifts
        // positions. It also means ids in the list must be unique, since a lazy grid rejects
        // duplicate keys.
        items(list, key = { it.id }) { item ->
            PosterCard(
                item,
                Modifier.fillMaxWidth(),
                null,
                onClick = onItemClick,
                onLongClick = onItemLongPress,
            )
        }
    }
}
