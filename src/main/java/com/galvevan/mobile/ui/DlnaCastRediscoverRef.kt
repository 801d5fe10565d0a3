package com.galvevan.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds rediscover to a receiver; arity 0 matches the no-argument invoke.
 */
internal class DlnaCastRediscoverRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DlnaCastViewModel::class.java,
    "rediscover",
    "rediscover()V",
    0,
),() -> Unit {
    override fun invoke() {
        (receiver as DlnaCastViewModel).rediscover()
    }
}
