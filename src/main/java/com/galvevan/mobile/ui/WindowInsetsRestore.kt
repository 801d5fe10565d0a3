package com.galvevan.mobile.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Al desmontar el player: vuelve a mostrar las barras del sistema. */
class WindowInsetsRestore(
    private val windowRef: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null window skips the restore. Otherwise the system bars are shown again through the
        // compat controller.
        windowRef?.let { w ->
            WindowInsetsControllerCompat(w, w.decorView).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
