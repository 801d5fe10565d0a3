/*
 * Carries a username and password for a new user; isAdmin defaults to false and durationDays may
 * stay null.
 */
package com.galvevan.mobile.data

data class CreateAdminUserBody(
    val username: String,
    val password: String,
    val isAdmin: Boolean = false,
    val durationDays: Int? = null,
)
