/*
 * Adapts a per-item key lambda to index lookup over the result list.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.MediaItem

class ResultsGridKey(
    private val key: (MediaItem) -> Any,
    private val items: List<MediaItem>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
