/*
 * Carries a dispatch id and an optional message; both have defaults, so either may be absent.
 */
package com.galvevan.mobile.data

data class CastDispatchResponse(
    val dispatchId: String = "",
    val message: String? = null,
)
