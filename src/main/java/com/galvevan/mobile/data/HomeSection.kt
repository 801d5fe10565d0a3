/*
 * Holds one titled row of media items; every field has a default, so it can be built empty.
 */
package com.galvevan.mobile.data

data class HomeSection(
    val id: String = "",
    val title: String = "",
    val items: List<MediaItem> = emptyList(),
)
