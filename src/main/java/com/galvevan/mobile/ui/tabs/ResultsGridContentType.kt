/*
 * Adapts a per-item content-type lambda to index lookup over the result list.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.MediaItem

class ResultsGridContentType(
    private val contentType: (MediaItem) -> Any?,
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
