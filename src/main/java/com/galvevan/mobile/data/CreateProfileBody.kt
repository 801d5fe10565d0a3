package com.galvevan.mobile.data

/** Cuerpo para crear un perfil; mismos campos que [UpdateProfileBody]. */
data class CreateProfileBody(
    val name: String,
    val avatar: String,
    val isKids: Boolean,
)
