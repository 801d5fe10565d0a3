package com.galvevan.mobile.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DlnaCastTogglePlayPauseRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    DlnaCastViewModel::class.java,
    "togglePlayPause",
    "togglePlayPause()V",
    0,
),() -> Unit {
    /**
     * receiver is held as Any and cast on each call, throwing ClassCastException if it is another
     * type.
     */
    override fun invoke() {
        (receiver as DlnaCastViewModel).togglePlayPause()
    }
}
