package com.galvevan.mobile.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** Al desmontar el player: restaura la orientación previa de la Activity. */
class PlayerOrientationRestore(
    private val activityForRotation: Activity?,
    private val prev: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // A missing saved orientation falls back to UNSPECIFIED, and a null activity leaves the
        // orientation untouched.
        activityForRotation?.requestedOrientation = prev ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
