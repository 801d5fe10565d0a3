/*
 * Holds one immutable snapshot of the admin screen. It starts in the loading state with
 * authorization unknown (null), no dashboard, empty lists and no messages.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.AdminDashboardResponse
import com.galvevan.mobile.data.AdminUserDto
import com.galvevan.mobile.data.NowPlayingDto

data class AdminUiState(
    val loading: Boolean = true,
    val authorized: Boolean? = null,
    val dashboard: AdminDashboardResponse? = null,
    val nowPlaying: List<NowPlayingDto> = emptyList(),
    val users: List<AdminUserDto> = emptyList(),
    val actionMessage: String? = null,
    val errorMessage: String? = null,
)
