package com.galvevan.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Staggered appear animation: waits 90 ms per tile index, then fades/scales the tile in. */
internal suspend fun animateTileAppear(index: Int, appear: Animatable<Float, AnimationVector1D>) {
    // Index 3 starts at 270 ms and, with the 380 ms tween, settles at 650 ms.
    delay(index * 90L)
    appear.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
}
