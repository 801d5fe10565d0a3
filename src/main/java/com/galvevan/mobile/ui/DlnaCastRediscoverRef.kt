package com.galvevan.mobile.ui

/**
 * Binds rediscover to a receiver; arity 0 matches the no-argument invoke.
 */
internal class DlnaCastRediscoverRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as DlnaCastViewModel).rediscover()
    }
}
