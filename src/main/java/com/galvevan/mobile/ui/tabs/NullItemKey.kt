package com.galvevan.mobile.ui.tabs

/**
 * Ignores its argument and always returns null for any item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
