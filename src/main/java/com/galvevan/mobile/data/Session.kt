/*
 * Bundles a server URL, token and username into one value.
 */
package com.galvevan.mobile.data

data class Session(
    val serverUrl: String,
    val token: String,
    val username: String,
)
