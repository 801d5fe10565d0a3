/*
 * Undoes a fullscreen setup when its effect is disposed: it restores the activity's requested
 * orientation and shows the system bars again.
 */
package com.galvevan.mobile.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class FullscreenOrientationEffect(
  private val activity: Activity?,
  private val prevOrientation: Int?,
  private val insetsController: WindowInsetsControllerCompat?
) : DisposableEffectResult {
  override fun dispose() {
    // A null saved orientation falls back to unspecified, which leaves the orientation choice to
    // the system.
    activity?.requestedOrientation = prevOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    insetsController?.show(WindowInsetsCompat.Type.systemBars())
  }
}
