package com.galvevan.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tiny event bus so observers know whether the player is active.
 *
 * The bus also broadcasts the current source [State.aspectWidth] /
 * [State.aspectHeight] ratio (16:9 until a valid size is reported).
 */
object PlayerActiveBus {
    data class State(
        val active: Boolean = false,
        val aspectWidth: Int = 16,
        val aspectHeight: Int = 9,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun setActive(active: Boolean) {
        /**
         * copy keeps the current aspect ratio and changes only the active flag.
         */
        _state.value = _state.value.copy(active = active)
    }

    fun updateAspect(width: Int, height: Int) {
        // Non-positive sizes are ignored, so the last valid ratio stays in place (16:9 before any
        // valid size arrives).
        if (width <= 0 || height <= 0) return
        _state.value = _state.value.copy(
            aspectWidth = width,
            aspectHeight = height,
        )
    }
}
