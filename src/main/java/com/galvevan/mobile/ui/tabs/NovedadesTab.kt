/*
 * Shows the Novedades tab. It collects NovedadesViewModel's state and asks the view model to load
 * once when the tab is first composed. Under a fixed title it picks one of three bodies from that
 * state: a loading box, an error screen whose button calls the view model's retry, or the browse
 * grid, whose taps go to onItemClick.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.NovedadesUiState
import com.galvevan.mobile.ui.NovedadesViewModel
import com.galvevan.mobile.ui.theme.KnDeepBlack

/**
 * Pestaña "Novedades": películas y series de [NovedadesViewModel], las más recientes primero. Un
 * error muestra el mensaje y "Reintentar".
 */
@Composable
fun NovedadesTab(
    onItemClick: (MediaItem) -> Unit,
    viewModel: NovedadesViewModel = viewModel(),
) {
    // Each emission of the state flow recomposes this tab, and the `when` below then picks the
    // body again.
    val state by viewModel.state.collectAsState()
    // Keyed on Unit, so load runs once each time the tab enters composition rather than on every
    // recomposition; leaving the tab and coming back calls it again.
    LaunchedEffect(Unit) { viewModel.load() }

    Column(Modifier.fillMaxSize().background(KnDeepBlack)) {
        Text(
            "Novedades",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        )
        // Binding the state to s gives every branch a smart-cast view of one snapshot, so message
        // or items come from the same state that chose the branch.
        when (val s = state) {
            is NovedadesUiState.Loading -> LoadingBox()
            is NovedadesUiState.Error -> HomeErrorScreen(s.message, viewModel::retry, browseRetryButton)
            is NovedadesUiState.Ready -> BrowseGrid(s.items, onItemClick)
        }
    }
}
