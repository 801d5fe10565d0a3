/*
 * Adapts a per-section content-type lambda to index lookup over a fixed list.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.HomeSection

class IdleContentContentType(
    private val contentType: (HomeSection) -> Any?,
    private val items: List<HomeSection>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
