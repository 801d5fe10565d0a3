/*
 * Lets a Compose DisposableEffect detach a lifecycle observer when the effect is disposed.
 */
package com.galvevan.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Only this observer is removed; others on the owner stay registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
