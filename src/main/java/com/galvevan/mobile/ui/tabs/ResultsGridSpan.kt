/*
 * Adapts a per-item span lambda to the grid's scope-and-index form over the result list.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.galvevan.mobile.data.MediaItem

class ResultsGridSpan(
    private val span: LazyGridItemSpanScope.(MediaItem) -> GridItemSpan,
    private val items: List<MediaItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The extension lambda is called with scope as its receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, items[i])
}
