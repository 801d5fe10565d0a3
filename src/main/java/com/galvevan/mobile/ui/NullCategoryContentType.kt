/*
 * An object that can be called as a function: it takes any LiveCategory and always returns null.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveCategory

/**
 * Returns null for every category, whatever the category holds.
 */
object NullCategoryContentType : (LiveCategory) -> Any? {
  override fun invoke(item: LiveCategory): Any? = null
}
