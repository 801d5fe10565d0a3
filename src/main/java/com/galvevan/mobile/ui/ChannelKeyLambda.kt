/*
 * Adapts a function from channel to key into an index lookup over a fixed channel list.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveChannel

class ChannelKeyLambda(
  private val key: (LiveChannel) -> Any?,
  private val items: List<LiveChannel>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
