/*
 * Draws the home section at a given index as a poster row, passing the captured click callback
 * through.
 */
package com.galvevan.mobile.ui.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem
import com.galvevan.mobile.ui.components.PosterRow

class IdleContentSection(
    private val items: List<HomeSection>,
    private val onItemClick: (MediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie inside items, or the list lookup throws.
        val section = items[i]
        PosterRow(section, onItemClick)
    }
}
