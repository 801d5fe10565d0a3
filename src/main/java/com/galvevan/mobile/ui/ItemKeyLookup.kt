/*
 * Maps a lazy-list index to the key computed from its item.
 */
package com.galvevan.mobile.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
