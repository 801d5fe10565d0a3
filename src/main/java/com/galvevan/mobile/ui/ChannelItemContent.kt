/*
 * Draws the channel row at a list index. The row's EPG entry, favorite flag and selected state are
 * all looked up by channel id. The favorite-toggle and click actions are remembered per callback
 * and channel, so a recomposition reuses them until one of those changes.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvevan.mobile.data.EpgEntry
import com.galvevan.mobile.data.LiveChannel

class ChannelItemContent(
  private val items: List<LiveChannel>,
  private val currentChannelId: Long?,
  private val epg: Map<Long, EpgEntry>,
  private val favoriteIds: Set<Long>,
  private val onToggleFavorite: (LiveChannel) -> Unit,
  private val onSelectChannel: (LiveChannel) -> Unit
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val channel = items[index]
    // A null current channel id selects no row, and a channel missing from the EPG map gets a null
    // entry.
    ChannelRow(
      channel = channel,
      selected = currentChannelId?.let { it == channel.id } ?: false,
      epg = epg[channel.id],
      favorite = favoriteIds.contains(channel.id),
      onToggleFavorite = remember(
        onToggleFavorite,
        channel
      ) { ToggleFavoriteAction(onToggleFavorite, channel) },
      onClick = remember(
        onSelectChannel,
        channel
      ) { SelectChannelAction(onSelectChannel, channel) }
    )
  }
}
