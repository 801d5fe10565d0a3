package com.galvevan.mobile.ui

/**
 * Looks up the item at an index and returns its computed key.
 */
internal class ChannelRowKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
