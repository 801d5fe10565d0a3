/*
 * Holds a person's id, name, character and order; only profilePath may be null, and no field has a
 * default.
 */
package com.galvevan.mobile.data

data class CastMember(
    val id: Long,
    val name: String,
    val character: String,
    val profilePath: String?,
    val order: Int,
)
