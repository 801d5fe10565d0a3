/*
 * Maps a list index to the key of the section there.
 */
package com.galvevan.mobile.ui.tabs

import com.galvevan.mobile.data.HomeSection

internal class ItemKeyAt(
    private val key: (HomeSection) -> Any,
    private val items: List<HomeSection>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
