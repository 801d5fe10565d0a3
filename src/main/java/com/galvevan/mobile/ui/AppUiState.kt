/*
 * Holds app-wide UI state, starting on Splash with no error.
 */
package com.galvevan.mobile.ui

data class AppUiState(
    val screen: AppScreen = AppScreen.Splash,
    val serverUrl: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val profileEpoch: Int = 0,
)
