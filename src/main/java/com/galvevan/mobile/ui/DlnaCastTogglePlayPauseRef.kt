package com.galvevan.mobile.ui

internal class DlnaCastTogglePlayPauseRef(
    private val receiver: Any,
) : () -> Unit {
    /**
     * receiver is held as Any and cast on each call, throwing ClassCastException if it is another
     * type.
     */
    override fun invoke() {
        (receiver as DlnaCastViewModel).togglePlayPause()
    }
}
