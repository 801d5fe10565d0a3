@file:JvmName("ExplorarFilterKt")

package com.galvevan.mobile.ui

import com.galvevan.mobile.data.MediaItem

/**
 * A null or non-numeric year becomes Int.MAX_VALUE, so "1998" gives 1998 but a missing year never
 * passes any "<= 2005" check.
 */
internal fun MediaItem.yearAsInt(): Int =
    year?.toIntOrNull() ?: Int.MAX_VALUE
