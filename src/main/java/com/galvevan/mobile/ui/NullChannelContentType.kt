/*
 * An object that can be called as a function: it takes any LiveChannel and always returns null.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveChannel

/**
 * Returns null for every channel, whatever the channel holds.
 */
object NullChannelContentType : (LiveChannel) -> Any? {
  override fun invoke(item: LiveChannel): Any? = null
}
