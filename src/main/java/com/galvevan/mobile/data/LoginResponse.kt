package com.galvevan.mobile.data

/**
 * Respuesta del login: token y usuario.
 */
data class LoginResponse(
    val token: String = "",
    val user: User = User()
)
