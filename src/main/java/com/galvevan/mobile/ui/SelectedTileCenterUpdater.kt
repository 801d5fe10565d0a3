/*
 * On each layout pass, a selected tile writes its center, in root coordinates, into shared state.
 * Unselected tiles leave that state as it is.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class SelectedTileCenterUpdater(
    private val isSelected: Boolean,
    private val selectedTileCenter: MutableState<Offset?>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        if (isSelected) {
            // Record the center of the selected tile in root coordinates.
            val r = coords.boundsInRoot()
            // This is the midpoint of the bounds: for example, left 100 and right 300 give x 200.
            selectedTileCenter.value = Offset(r.left + (r.right - r.left) / 2f, r.top + (r.bottom - r.top) / 2f)
        }
    }
}
