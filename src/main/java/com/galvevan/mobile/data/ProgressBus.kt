package com.galvevan.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Puente mínimo, en memoria, del progreso de reproducción.
 *
 * Solo conserva la última posición por id de ítem durante la vida del
 * proceso; no se persiste. Los ids no positivos se ignoran.
 */
object ProgressBus {

    private val _positions = MutableStateFlow<Map<Long, Double>>(emptyMap())
    val positions: StateFlow<Map<Long, Double>> = _positions.asStateFlow()

    fun publish(itemId: Long, positionSec: Double) {
        if (itemId <= 0L) return
        // Adding a pair builds a new map, so collectors get a fresh value, and a repeated id
        // overwrites its old position.
        _positions.value = _positions.value + (itemId to positionSec)
    }

    /**
     * Returns null if the id was never published, or after clear.
     */
    fun positionFor(itemId: Long): Double? = _positions.value[itemId]

    fun clear() {
        _positions.value = emptyMap()
    }
}
