/*
 * When its effect is disposed, sets the shared LiveFullscreenBus active flag back to false.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

class LiveFullscreenDisposable : DisposableEffectResult {
    override fun dispose() {
        LiveFullscreenBus.active = false
    }
}
