package com.galvevan.mobile.ui

internal class DlnaCastTogglePlayPauseRef(
    private val receiver: DlnaCastViewModel,
) : () -> Unit {
    /**
     * Calls togglePlayPause on the given view model.
     */
    override fun invoke() {
        receiver.togglePlayPause()
    }
}
