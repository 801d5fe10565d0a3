/*
 * Renders the category rail entry at a given index from the current UI state and sends its clicks
 * to the view model.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galvevan.mobile.data.LiveCategory

internal class CategoryRailItemContent(
    private val items: List<LiveCategory>,
    private val viewModel: LiveTvViewModel,
    private val uiState: State<LiveTvUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // The entry shows as selected only if the ids match and the search query is blank, so any
        // search text hides the highlight.
        CategoryRailItem(
            name = category.name,
            count = category.count,
            selected = uiState.value.selectedCategoryId == category.id &&
                uiState.value.searchQuery.isBlank(),
            onClick = { viewModel.selectCategory(category.id) }
        )
    }
}
