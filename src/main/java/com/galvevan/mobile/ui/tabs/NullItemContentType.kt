/*
 * Gives the same null content type to every lazy-list item.
 */
package com.galvevan.mobile.ui.tabs

/**
 * Ignores its argument and always returns null for any item.
 */
internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
