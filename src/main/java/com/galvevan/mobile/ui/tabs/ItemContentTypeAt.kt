/*
 * Turns a per-section content-type function into a lookup by index into given sections.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.HomeSection

internal class ItemContentTypeAt(
    private val contentType: (HomeSection) -> Any?,
    private val items: List<HomeSection>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? =
        contentType(items[i])
}
