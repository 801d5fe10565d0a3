package com.galvevan.mobile.ui

internal class DlnaCastRediscoverRef2(
    private val receiver: Any,
) : () -> Unit {
    /**
     * Casting receiver throws ClassCastException unless it is a DlnaCastViewModel.
     */
    override fun invoke() {
        (receiver as DlnaCastViewModel).rediscover()
    }
}
