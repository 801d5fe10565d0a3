/*
 * Adapts a function from category to key into an index lookup over a fixed category list.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveCategory

class CategoryKeyLambda(
  private val key: (LiveCategory) -> Any?,
  private val items: List<LiveCategory>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
