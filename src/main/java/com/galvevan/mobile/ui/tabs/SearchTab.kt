/*
 * Builds the search tab, a text field above a body chosen from SearchViewModel's state. While the
 * state is idle, the body lists the recent searches from SearchHistory and the curated rows that
 * SearchIdleViewModel loads once. While searching it shows a spinner, then a results grid, a
 * no-results message or an error. Typing, tapping a recent search and a voice transcription all
 * feed the same onQueryChanged. A long press on a result sets a local sheetItem that opens the
 * quick-actions sheet until that sheet is dismissed.
 */
package com.galvevan.mobile.ui.tabs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.data.SearchHistory
import com.galvevan.mobile.ui.SearchIdleViewModel
import com.galvevan.mobile.ui.SearchUiState
import com.galvevan.mobile.ui.SearchViewModel
import com.galvevan.mobile.ui.components.ItemQuickActionsSheet
import com.galvevan.mobile.ui.theme.KnBrandOrange
import com.galvevan.mobile.ui.theme.KnDeepBlack
import com.galvevan.mobile.ui.theme.KnMutedGray
import com.galvevan.mobile.ui.theme.KnSoftGray
import kotlinx.coroutines.launch

/**
 * Kept as top-level lambdas so the same instances are passed on every recomposition.
 */
private val searchPlaceholder: @Composable () -> Unit = { Text("Buscar películas y series", color = KnMutedGray) }

/**
 * Null contentDescription marks this icon decorative, so screen readers skip it.
 */
private val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null,
        tint = KnSoftGray
    )
}

/**
 * Labelled, unlike the search icon, so screen readers announce it.
 */
private val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = "Limpiar",
        tint = KnSoftGray
    )
}

/**
 * Also labelled; same KnSoftGray tint as the other search icons.
 */
private val micIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Mic,
        contentDescription = "Buscar por voz",
        tint = KnSoftGray
    )
}

/**
 * Pestaña "Buscar": campo de búsqueda (con debounce en [SearchViewModel]), filas curadas y
 * búsquedas recientes mientras está vacío, grilla de resultados con acciones rápidas al mantener
 * presionado, y búsqueda por voz con el micrófono. Una búsqueda con resultados se guarda en
 * [SearchHistory].
 */
@Composable
fun SearchTab(
    onItemClick: (MediaItem) -> Unit,
    onPlayItem: (MediaItem) -> Unit,
    viewModel: SearchViewModel = viewModel(),
    idleViewModel: SearchIdleViewModel = viewModel(),
) {
    // This context is used for the recent-search store, for saving searches and for clearing the
    // history.
    val context = LocalContext.current
    // This scope is tied to the composition, so a history clear it launches is cancelled if the
    // tab leaves composition.
    val scope = rememberCoroutineScope()
    val query by viewModel.query.collectAsState()
    val state by viewModel.state.collectAsState()
    val idleRows by idleViewModel.rows.collectAsState()
    // The history starts as an empty list until the store emits, so the recent block stays hidden
    // on the first frame.
    val recent by SearchHistory.recentFlow(context).collectAsState(initial = emptyList())
    // Holds the item whose quick-actions sheet is open; null means no sheet is shown. It is reset
    // to null when the tab leaves composition.
    var sheetItem by remember { mutableStateOf<MediaItem?>(null) }

    // Keyed on Unit, so the idle rows are requested once per entry into composition.
    LaunchedEffect(Unit) { idleViewModel.load() }
    // Only a search that found something joins the recent searches.
    LaunchedEffect(state) {
        // The effect restarts only when state changes to a value unequal to the previous one. It
        // saves the query's value as it stands at that moment.
        if (state is SearchUiState.Results) SearchHistory.add(context, viewModel.query.value)
    }

    // The recognizer's first (best) transcription replaces the query.
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A cancelled recognizer or a blank transcription leaves the current query untouched.
        if (result.resultCode == Activity.RESULT_OK && !spoken.isNullOrBlank()) viewModel.onQueryChanged(spoken)
    }
    // Remembered per view model, so the clear button gets the same onClick instance across
    // recompositions.
    val clearAction = remember(viewModel) { ClearSearchAction(viewModel) }

    // Field on top, with the state-driven body filling the rest of the column.
    Column(Modifier.fillMaxSize().background(KnDeepBlack)) {
        // The field's text comes from the view model's query flow, so voice input and recent taps
        // update it as well.
        TextField(
            value = query,
            onValueChange = viewModel::onQueryChanged,
            placeholder = searchPlaceholder,
            leadingIcon = searchIcon,
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // With text present, the trailing slot shows the clear button in place of the
                    // microphone.
                    IconButton(onClick = clearAction, content = clearIcon)
                } else {
                    // With an empty field, the slot offers voice search. The intent asks for
                    // free-form recognition and shows the placeholder text as its prompt.
                    IconButton(
                        onClick = {
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Buscar películas y series")
                            // A device without speech recognition leaves the field as it is.
                            try { voiceLauncher.launch(intent) } catch (_: ActivityNotFoundException) {}
                        },
                        content = micIcon,
                    )
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White.copy(alpha = 0.08f),
                unfocusedContainerColor = Color.White.copy(alpha = 0.08f),
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = KnBrandOrange,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        )
        // Fills the space under the field, so every state body can size and centre itself in it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Each of the five states owns the whole area; only Results can open the quick-actions
            // sheet.
            when (val s = state) {
                is SearchUiState.Idle -> IdleContent(
                    recent = recent,
                    rows = idleRows,
                    onRecentClick = viewModel::onQueryChanged,
                    onClearRecent = { scope.launch { clearSearchHistory(context) } },
                    onItemClick = onItemClick,
                )
                is SearchUiState.Searching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // This spinner shows while the view model's search runs, whether or not
                    // earlier results exist.
                    CircularProgressIndicator(color = KnBrandOrange, strokeWidth = 2.5.dp)
                }
                is SearchUiState.Results -> ResultsGrid(s.items, onItemClick) { sheetItem = it }
                is SearchUiState.Empty -> CenteredMessage("Sin resultados para \"${query.trim()}\"")
                is SearchUiState.Error -> CenteredMessage(s.message)
            }
        }
    }

    // The sheet is composed after the column, so it draws above the grid. Dismissing it clears
    // sheetItem, which removes the sheet.
    sheetItem?.let { item ->
        ItemQuickActionsSheet(
            item = item,
            onPlay = onPlayItem,
            onDetails = onItemClick,
            onDismiss = { sheetItem = null },
        )
    }
}

/**
 * Used for the empty and error states; the 32dp side padding keeps long messages off the screen
 * edges.
 */
@Composable
private fun CenteredMessage(text: String) {
    // The text is centred both ways in the full area below the field.
    Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = KnSoftGray, fontSize = 14.sp)
    }
}

/** Búsquedas recientes (si hay) y las filas curadas de [SearchIdleViewModel]. */
@Composable
private fun IdleContent(
    recent: List<String>,
    rows: List<HomeSection>,
    onRecentClick: (String) -> Unit,
    onClearRecent: () -> Unit,
    onItemClick: (MediaItem) -> Unit,
) {
    // Rebuilt only when rows or onItemClick change. It is invoked as section(this, i), so it
    // receives the item scope and a row index.
    val section = remember(rows, onItemClick) { IdleContentSection(rows, onItemClick) }
    // The recent searches, the curated rows and the bottom spacer share one scrolling list.
    LazyColumn(Modifier.fillMaxSize()) {
        // With an empty history the block and its header are left out entirely, not shown empty.
        if (recent.isNotEmpty()) {
            // The fixed key "recent" must not collide with any row id below, because LazyColumn
            // rejects duplicate keys.
            item(key = "recent") {
                Column(Modifier.padding(start = 16.dp, end = 8.dp, bottom = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Búsquedas recientes",
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                        )
                        // This button calls onClearRecent, which launches the history clear in the
                        // tab's coroutine scope.
                        TextButton(onClick = onClearRecent) { Text("Borrar", color = KnBrandOrange) }
                    }
                    // Recent queries are laid out eagerly inside the one item, in the order
                    // SearchHistory emits them.
                    for (q in recent) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onRecentClick(q) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon is decorative, so only the query text is announced.
                            Icon(Icons.Outlined.History, contentDescription = null, tint = KnMutedGray, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(q, color = KnSoftGray, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
        // One item per curated row, keyed by the row's id, so the row ids must be distinct. Every
        // row has the same null content type, so any composed row can be reused for another.
        items(
            rows.size,
            key = IdleContentKey({ it.id }, rows),
            contentType = IdleContentContentType(IdleContentNullContentType, rows),
        ) { i -> section(this, i) }
        // Keeps the last row clear of the bottom edge by 24dp.
        item(key = "bottom-spacer") { Spacer(Modifier.height(24.dp)) }
    }
}

/** Grilla de resultados; mantener presionado un póster abre las acciones rápidas. */
@Composable
private fun ResultsGrid(
    list: List<MediaItem>,
    onItemClick: (MediaItem) -> Unit,
    onItemLongPress: (MediaItem) -> Unit,
) {
    // Recreated only when the list or either callback changes. It is invoked as cell(this, i) with
    // the grid item scope and an index.
    val cell = remember(list, onItemClick, onItemLongPress) { ResultsGridItem(list, onItemClick, onItemLongPress) }
    // Adaptive columns fit as many cells of at least 110dp as the width allows. For example, a
    // 400dp screen minus 32dp of side padding leaves 368dp, and 3 cells with 2 gaps of 10dp take
    // 350dp, which gives three columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(110.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Every cell spans one column and shares one content type; keys come from the item ids, so
        // duplicate ids in a result list are not allowed.
        items(
            list.size,
            key = ResultsGridKey({ it.id }, list),
            span = ResultsGridSpan({ GridItemSpan(1) }, list),
            contentType = ResultsGridContentType(ResultsGridNullContentType, list),
        ) { i -> cell(this, i) }
    }
}
