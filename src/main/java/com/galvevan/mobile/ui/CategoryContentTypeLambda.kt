/*
 * Adapts a function from category to content type into an index lookup over a fixed category list.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveCategory

class CategoryContentTypeLambda(
  private val contentType: (LiveCategory) -> Any?,
  private val items: List<LiveCategory>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
