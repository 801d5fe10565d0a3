package com.galvevan.mobile.data

/** Respuesta de las acciones de admin. */
data class AdminOkResponse(
    val ok: Boolean = false,
)
