/*
 * Draws the category rail entry at a list index. It marks the entry selected when its id equals
 * the selected id, and its click reports that id.
 */
package com.galvevan.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galvevan.mobile.data.LiveCategory

class CategoryItemContent(
  private val items: List<LiveCategory>,
  private val selectedCategoryId: Long?,
  private val onSelectCategory: (Long) -> Unit
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val category = items[index]
    // A null selected id leaves every entry unselected. The click action is remembered per
    // callback and category, so it is rebuilt only when one of them changes.
    CategoryRailItem(
      name = category.name,
      count = category.count,
      selected = selectedCategoryId?.let { it == category.id } ?: false,
      onClick = remember(
        onSelectCategory,
        category
      ) { CategorySelectAction(onSelectCategory, category) }
    )
  }
}
