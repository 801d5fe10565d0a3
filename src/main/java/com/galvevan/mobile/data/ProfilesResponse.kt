/*
 * Profiles plus a PIN flag and the active id, defaulting to empty, false and 0.
 */
package com.galvevan.mobile.data

data class ProfilesResponse(
    val profiles: List<Profile> = emptyList(),
    val hasPin: Boolean = false,
    val activeProfileId: Long = 0,
)
