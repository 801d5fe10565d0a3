package com.galvevan.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DlnaCastRediscoverRef2(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DlnaCastViewModel::class.java,
    "rediscover",
    "rediscover()V",
    0,
),() -> Unit {
    /**
     * Casting receiver throws ClassCastException unless it is a DlnaCastViewModel.
     */
    override fun invoke() {
        (receiver as DlnaCastViewModel).rediscover()
    }
}
