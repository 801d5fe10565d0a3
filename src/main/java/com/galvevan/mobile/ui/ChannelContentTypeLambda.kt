/*
 * Adapts a function from channel to content type into an index lookup over a fixed channel list.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveChannel

class ChannelContentTypeLambda(
  private val contentType: (LiveChannel) -> Any?,
  private val items: List<LiveChannel>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
