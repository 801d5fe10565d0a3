/*
 * Wraps a channel-selection callback as a no-argument action that passes the stored channel.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveChannel

internal class SelectChannelAction(
  private val onSelectChannel: (LiveChannel) -> Unit,
  private val channel: LiveChannel
) : () -> Unit {
  override fun invoke() {
    onSelectChannel(channel)
  }
}
