/*
 * Turns a per-item grid span function into the index-based form that a lazy grid's span parameter
 * expects, by looking up the item at each index.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Calls span with scope as its receiver, so the item lambda can read the grid's line-span
        // values.
        return span(scope, items[index])
    }
}
