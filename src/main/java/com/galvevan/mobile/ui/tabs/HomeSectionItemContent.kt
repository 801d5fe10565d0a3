package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.components.LandscapeContinueRow
import com.galvevan.mobile.ui.components.PosterRow

/** Shows the "continue" section as a landscape row and every other section as a poster row. */
private class HomeSectionItemContent(
    private val items: List<HomeSection>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onRemoveFromContinue: (MediaItem) -> Unit,
    private val onItemLongPress: ((MediaItem) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the caller and must be within items.
        val row = items[index]
        // Only an exact, case-sensitive "continue" id gets the landscape row, which has no
        // long-press handler; poster rows get no remove handler.
        if (row.id == "continue") {
            LandscapeContinueRow(
                section = row,
                onItemClick = onItemClick,
                onRemoveFromContinue = onRemoveFromContinue,
            )
        } else {
            PosterRow(
                section = row,
                onItemClick = onItemClick,
                onItemLongPress = onItemLongPress,
            )
        }
    }
}

/** One row of the home feed; its body is [HomeSectionItemContent] over this single section. */
@Composable
fun LazyItemScope.HomeSectionRow(
    section: HomeSection,
    onItemClick: (MediaItem) -> Unit,
    onRemoveFromContinue: (MediaItem) -> Unit,
    onItemLongPress: ((MediaItem) -> Unit)?,
) {
    HomeSectionItemContent(listOf(section), onItemClick, onRemoveFromContinue, onItemLongPress)(this, 0)
}
