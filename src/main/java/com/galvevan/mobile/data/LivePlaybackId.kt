package com.galvevan.mobile.data

/**
 * ID opaco de sesión de playback live que devuelve el backend.
 */
data class LivePlaybackId(val id: String = "")
