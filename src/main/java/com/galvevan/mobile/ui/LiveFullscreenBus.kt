package com.galvevan.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** La TV en vivo entró/salió de pantalla completa. */
object LiveFullscreenBus {
    /**
     * Compose state, so composables reading active recompose whenever it changes.
     */
    var active by mutableStateOf(false)
}
