/*
 * Holds prebuilt composable lambdas for a player screen's slots, a back label, a dimming scrim and
 * a slider thumb, typed with the receiver or parameter each slot supplies and sharing the brand
 * orange color.
 */
package com.galvevan.mobile.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galvevan.mobile.ui.theme.KnBrandOrange

/**
 * Its RowScope receiver lets it be passed as a Row-based content slot, such as a Material
 * button's. The explicit color replaces the content color that slot would otherwise apply.
 */
internal val volverButton: @Composable RowScope.() -> Unit = { Text("Volver", color = KnBrandOrange) }
// Dimmed scrim over the whole player
internal val controlesScrim: @Composable AnimatedVisibilityScope.() -> Unit = { Box(Modifier.fillMaxSize().background(Color.Black.copy(0.28f))) }
// Round slider thumb
internal val progresoThumb: @Composable (SliderState) -> Unit = {
    Box(
        Modifier.size(20.dp).clip(CircleShape).background(KnBrandOrange)
    )
}
