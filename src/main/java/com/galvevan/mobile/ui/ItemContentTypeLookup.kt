/*
 * Maps a lazy-list index to the content type of its item.
 */
package com.galvevan.mobile.ui

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
