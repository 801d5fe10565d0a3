/*
 * Category list reply, which stays an empty list when nothing is sent.
 */
package com.galvevan.mobile.data

data class LiveCategoriesResponse(val categories: List<LiveCategory> = emptyList())
