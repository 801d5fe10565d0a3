/*
 * Builds the Explorar tab, a scrollable row of filter chips above a poster grid for the catalogue.
 * ExploreTab collects the view model's state, saves the chosen filter as an enum name, and starts
 * loading once. The Ready branch filters the loaded items in memory, so changing a chip never
 * triggers a new load. BrowseGrid is internal so other tabs can reuse it.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.ExplorarFilter
import com.galvevan.mobile.ui.ExplorarUiState
import com.galvevan.mobile.ui.ExplorarViewModel
import com.galvevan.mobile.ui.components.PosterCard
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack

/**
 * Pestaña "Explorar": todo el catálogo de [ExplorarViewModel] en una grilla, con los chips de
 * [ExplorarFilter] que filtran lo ya cargado. Un error muestra el mensaje y "Reintentar".
 */
@Composable
fun ExploreTab(
    onItemClick: (MediaItem) -> Unit,
    viewModel: ExplorarViewModel = viewModel(),
) {
    // collectAsState recomposes the tab whenever the view model emits a new Loading, Error or
    // Ready state.
    val state by viewModel.state.collectAsState()
    // Saved by enum name, as HomeTab does with its category filter.
    var filterName by rememberSaveable { mutableStateOf(ExplorarFilter.Todo.name) }
    val filter = ExplorarFilter.entries.firstOrNull { it.name == filterName } ?: ExplorarFilter.Todo

    // Keyed on Unit, so load runs when the tab enters composition, and again only if the tab
    // leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.load() }

    Column(Modifier.fillMaxSize().background(KnDeepBlack)) {
        // horizontalScroll lets the chips run past the screen width. The padding is applied after
        // the scroll, so it is part of the scrolled content.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (option in ExplorarFilter.entries) {
                val selected = option == filter
                // A tap stores only the name; the filter value above is rebuilt from it on the
                // next recomposition.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) KnBrandOrange else Color.White.copy(alpha = 0.10f))
                        .clickable { filterName = option.name }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                ) {
                    Text(
                        option.label,
                        color = if (selected) Color.Black else Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // The chip row stays visible in every state. Binding state to s lets each branch
        // smart-cast, so Error can pass its message and viewModel::retry to the shared error
        // screen.
        when (val s = state) {
            is ExplorarUiState.Loading -> LoadingBox()
            is ExplorarUiState.Error -> HomeErrorScreen(s.message, viewModel::retry, browseRetryButton)
            is ExplorarUiState.Ready -> {
                // The remember is keyed on both the list and the filter, so filtering reruns only
                // when either one changes. filter.test is the predicate that each ExplorarFilter
                // carries.
                val shown = remember(s.items, filter) { s.items.filter(filter.test) }
                BrowseGrid(shown, onItemClick)
            }
        }
    }
}

/** Grilla de pósters de Explorar y Novedades. */
@Composable
internal fun BrowseGrid(list: List<MediaItem>, onItemClick: (MediaItem) -> Unit) {
    // Adaptive(110.dp) fits as many columns of at least 110 dp as the width allows, then stretches
    // them. For example, a 360 dp screen minus 32 dp of side padding leaves 328 dp, and (328 + 10)
    // / 120 gives 2 columns of 159 dp each. Cards get fillMaxWidth so they fill their cell instead
    // of keeping the 110.dp default. Passing null progress hides the strip.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Ids are unique within the catalogue, so they key the cells.
        items(list, key = { it.id }) { item ->
            PosterCard(item, Modifier.fillMaxWidth(), null, onClick = onItemClick)
        }
    }
}
