/*
 * Draws one profile tile of a lazy grid and drives its part of a selection animation from one
 * shared progress value. While a profile is held in selectedForAnim, the other tiles fade out, and
 * the selected tile shrinks, slides toward targetCenter and fades over the last stretch. The
 * MutableState fields are shared by every tile and passed to the click handler and position
 * updater, so one selection changes how every tile renders.
 */
package com.galvevan.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned

import com.galvevan.mobile.data.Profile

/**
 * Holds the grid's items, which are indexed by grid position, and the full profiles list, which is
 * used only for the appear index.
 */
internal class ReadyScreenGridItem(
    private val items: List<Profile>,
    private val animProgress: Animatable<Float, AnimationVector1D>,
    private val profiles: List<Profile>,
    private val targetCenter: Offset,
    private val activeProfileId: Long,
    private val selectedForAnim: MutableState<Profile?>,
    private val selectedTileCenter: MutableState<Offset?>,
    private val managing: MutableState<Boolean>,
    private val editorTarget: MutableState<Profile?>,
    private val showEditor: MutableState<Boolean>,
    private val pinPromptTarget: MutableState<Profile?>,
    private val pinError: MutableState<Boolean>,
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, i: Int) {
        val profile = items[i]
        val selected = selectedForAnim.value
        val isSelected = selected?.id == profile.id
        val progress = animProgress.value
        // Position in the full profile list, or -1 if absent, passed to the appear animation.
        val tileIndex = profiles.indexOf(profile)

        val appear = remember { Animatable(0f) }
        // Unit key runs the animation once per item entering composition, not on recomposition.
        LaunchedEffect(Unit) {
            animateTileAppear(tileIndex, appear)
        }

        // Unselected tiles fade linearly while another tile is selected: progress 0.4 gives alpha
        // 0.6, and progress 1 gives 0.
        val animAlpha = if (selected != null && !isSelected) {
            (1f - progress).coerceAtLeast(0f)
        } else 1f

        // The selected tile shrinks to 15% of its size at full progress, and progress 0.5 gives
        // 0.575.
        val animScale = if (isSelected) 1f - (0.85f * progress) else 1f

        val animFade = if (isSelected) {
            val fadeOutStart = 0.65f
            // The fade starts at progress 0.65 and spans the remaining 0.35, so 0.825 yields 0.5
            // and 1 yields 0.
            val fadeProgress = ((progress - fadeOutStart) / 0.35f).coerceAtLeast(0f)
            (1f - fadeProgress).coerceIn(0f, 1f)
        } else 1f

        var translateX = 0f
        var translateY = 0f
        // Until a tile center is recorded, the selected tile stays in place while it still scales
        // and fades.
        if (isSelected && selectedTileCenter.value != null) {
            val tc = selectedTileCenter.value!!
            // The offset grows linearly, so at progress 0.5 the tile has moved half the distance
            // toward targetCenter.
            translateX = (targetCenter.x - tc.x) * progress
            translateY = (targetCenter.y - tc.y) * progress
        }

        ProfileTile(
            profile = profile,
            isActive = profile.id == activeProfileId,
            onClick = TileClickHandler(
                profile, activeProfileId, managing, editorTarget,
                showEditor, selectedForAnim, pinPromptTarget,
                pinError
            ),
            modifier = Modifier
                .onGloballyPositioned(onGloballyPositioned = SelectedTileCenterUpdater(isSelected, selectedTileCenter))
                .graphicsLayer(
                    block = TileGraphicsLayerBlock(appear, translateX, translateY, animScale, isSelected, animFade, animAlpha),
                ),
            isManaging = managing.value,
        )
    }
}
