/*
 * Bundles the home screen's hero items, continue and watchlist rows, and sections into one result.
 */
package com.galvevan.mobile.ui

import com.galvevan.mobile.data.HomeSection
import com.galvevan.mobile.data.MediaItem

data class HomeLoad(
    val hero: List<MediaItem>,
    val continueRow: List<MediaItem>,
    val watchlistRow: List<MediaItem>,
    val sections: List<HomeSection>,
)
