/*
 * Profiles screen states: loading, a ready list with the active profile id, or an error message.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.Profile

sealed interface ProfilesUiState {
    data object Loading : ProfilesUiState
    data class Ready(val profiles: List<Profile>, val activeProfileId: Long) : ProfilesUiState
    data class Error(val message: String) : ProfilesUiState
}
