package com.galvevan.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as DlnaCastRediscoverRef; receiver is typed Any and checked only when invoked.
 */
internal class DlnaCastRediscoverRef3(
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
