package com.galvevan.mobile.data

/**
 * Cuerpo del login: usuario y contraseña.
 */
data class LoginRequest(
    val username: String,
    val password: String,
)
