/*
 * Wraps a single optional pin string, which defaults to null.
 */
package com.galvevan.mobile.data

data class SelectProfileBody(
    val pin: String? = null,
)
