package com.galvevan.mobile.data

/**
 * Cuenta tal como la lista el panel de admin. expiresAt es null sin vencimiento y deviceLimit es
 * null con el límite por defecto.
 */
data class AdminUserDto(
    val id: Long = 0,
    val username: String = "",
    val isAdmin: Boolean = false,
    val blocked: Boolean = false,
    val expiresAt: String? = null,
    val deviceLimit: Int? = null,
)
