/*
 * Draws the search result at a given index as a poster card, passing the captured tap and
 * long-press callbacks through.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.components.PosterCard

class ResultsGridItem(
    private val items: List<MediaItem>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onItemLongPress: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        // fillMaxWidth makes each card take the full width of its grid cell.
        PosterCard(item, Modifier.fillMaxWidth(), null, onClick = onItemClick, onLongClick = onItemLongPress)
    }
}
