package com.galvevan.mobile.ui

enum class DlnaPhase {
    Idle,
    Discovering,
    Picking,
    Connecting,
    Playing,
    Sent,
    Empty,
    /**
     * Pairs with DlnaCastUiState.error, the short text meant for this phase.
     */
    Error,
}
