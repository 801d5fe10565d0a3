/*
 * Renders the channel row at a given index, taking its selected, guide and favorite values from
 * the current UI state and sending taps to the view model.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.galvevan.mobile.data.LiveChannel

internal class ChannelRowItemContent(
    private val items: List<LiveChannel>,
    private val viewModel: LiveTvViewModel,
    private val uiState: State<LiveTvUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // The favorite flag scans the whole favorites collection by id on every call, and the
        // guide entry is null when the epg map has no key for this channel.
        ChannelRow(
            channel = channel,
            selected = uiState.value.currentChannel?.id == channel.id,
            epg = uiState.value.epg[channel.id],
            favorite = uiState.value.favorites.any { it.id == channel.id },
            onToggleFavorite = { viewModel.toggleFavorite(channel) },
            onClick = { viewModel.setCurrentChannel(channel) }
        )
    }
}
