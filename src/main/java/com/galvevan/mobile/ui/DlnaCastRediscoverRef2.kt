package com.galvevan.mobile.ui

internal class DlnaCastRediscoverRef2(
    private val receiver: DlnaCastViewModel,
) : () -> Unit {
    /**
     * Calls rediscover on the given view model.
     */
    override fun invoke() {
        receiver.rediscover()
    }
}
