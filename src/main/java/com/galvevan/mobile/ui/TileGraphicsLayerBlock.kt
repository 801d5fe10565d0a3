/*
 * Sets a tile's offset, scale and fade on its graphics layer, combining the appear animation with
 * the tile's selection state.
 */
package com.galvevan.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class TileGraphicsLayerBlock(
    private val appear: Animatable<Float, AnimationVector1D>,
    private val dx: Float,
    private val dy: Float,
    private val selectedScale: Float,
    private val isSelected: Boolean,
    private val selectedAlpha: Float,
    private val othersAlpha: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Appear value 0 gives a scale factor of 0.7 and 1 gives 1.0, so 0.5 gives 0.85.
        val s = 0.7f + appear.value * 0.3f
        graphicsLayer.apply {
            translationX = dx
            translationY = dy
            scaleX = selectedScale * s
            scaleY = selectedScale * s
            // Selected and other tiles use separate alphas, and both are multiplied by appear
            // progress so the tile fades in.
            alpha = (if (isSelected) selectedAlpha else othersAlpha) * appear.value
        }
    }
}
