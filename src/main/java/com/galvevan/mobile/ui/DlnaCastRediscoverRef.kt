/*
 * Wraps a view model as a no-argument function that calls rediscover().
 */
package com.galvevan.mobile.ui

internal class DlnaCastRediscoverRef(
    private val receiver: DlnaCastViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.rediscover()
    }
}
