/*
 * Request body carrying one profile PIN value, which may be null.
 */
package com.galvevan.mobile.data

data class SetProfilePinBody(
    val pin: String?,
)
