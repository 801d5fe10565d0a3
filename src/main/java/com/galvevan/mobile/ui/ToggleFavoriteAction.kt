/*
 * Wraps a favorite-toggle callback as a no-argument action that passes the stored channel.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveChannel

internal class ToggleFavoriteAction(
  private val onToggleFavorite: (LiveChannel) -> Unit,
  private val channel: LiveChannel
) : () -> Unit {
  override fun invoke() {
    onToggleFavorite(channel)
  }
}
