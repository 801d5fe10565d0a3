/*
 * Adapts a per-section key lambda to index lookup over a fixed list.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.HomeSection

class IdleContentKey(
    private val key: (HomeSection) -> Any,
    private val items: List<HomeSection>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
