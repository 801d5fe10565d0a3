/*
 * Describes one subtitle track; every field has a default, and isForced starts false.
 */
package com.galvevan.mobile.data

data class CastSubtitle(
    val id: Long = 0,
    val language: String? = null,
    val title: String? = null,
    val isForced: Boolean = false,
    val url: String = "",
)
