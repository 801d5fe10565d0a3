package com.galvevan.mobile.ui

/**
 * Stateless function that returns null for any argument it is given.
 */
internal object ChannelRowDefaultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
