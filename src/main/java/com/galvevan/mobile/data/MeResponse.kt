package com.galvevan.mobile.data

/**
 * Respuesta de /me.
 */
data class MeResponse(
    val user: User = User()
)
