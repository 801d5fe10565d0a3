package com.galvevan.mobile.data

/**
 * Modelo cliente de un perfil. `hasPin` dice si el perfil tiene PIN.
 */
data class Profile(
    val id: Long = 0,
    val name: String = "",
    val avatar: String = "red",
    val isKids: Boolean = false,
    val isOwner: Boolean = false,
    val hasPin: Boolean = false,
)
