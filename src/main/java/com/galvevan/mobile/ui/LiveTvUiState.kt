package com.galvevan.mobile.ui

import com.galvevan.mobile.data.EpgEntry
import com.galvevan.mobile.data.LiveCategory
import com.galvevan.mobile.data.LiveChannel

/** Full Live TV screen state. */
data class LiveTvUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val serverUrl: String = "",
    val token: String = "",
    val tier: String = "premium",
    val categories: List<LiveCategory> = emptyList(),
    val selectedCategoryId: Long? = null,
    val channels: List<LiveChannel> = emptyList(),
    val isSearching: Boolean = false,
    val searchQuery: String = "",
    val currentChannel: LiveChannel? = null,
    /** Whether the first frame has been rendered for the current channel. */
    val firstFrameShown: Boolean = false,
    /** EPG entries keyed by id. */
    val epg: Map<Long, EpgEntry> = emptyMap(),
    val favorites: List<LiveChannel> = emptyList(),
    val recents: List<LiveChannel> = emptyList(),
)
