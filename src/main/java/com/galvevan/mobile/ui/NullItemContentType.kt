/*
 * An object that can be called as a function: it takes any value and returns null, the only result
 * a Nothing? return type allows.
 */
package com.galvevan.mobile.ui

/**
 * Yields null for every item; its type allows no other result.
 */
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
