package com.galvevan.mobile.ui

/**
 * Same target as DlnaCastRediscoverRef: calls rediscover on the given view model.
 */
internal class DlnaCastRediscoverRef3(
    private val receiver: DlnaCastViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.rediscover()
    }
}
