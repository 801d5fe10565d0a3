/*
 * Wraps a category-selection callback as a no-argument action that passes the stored category's
 * id.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.LiveCategory

internal class CategorySelectAction(
  private val onSelectCategory: (Long) -> Unit,
  private val category: LiveCategory
) : () -> Unit {
  override fun invoke() {
    onSelectCategory(category.id)
  }
}
