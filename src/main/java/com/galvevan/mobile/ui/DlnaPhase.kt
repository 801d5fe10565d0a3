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
     * Pairs with DlnaCastUiState.message, the short text meant for this phase.
     */
    Error,
}
