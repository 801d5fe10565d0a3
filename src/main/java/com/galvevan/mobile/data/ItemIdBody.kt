/*
 * Wraps a single item id as the request body for like and watchlist adds.
 */
package com.galvevan.mobile.data

data class ItemIdBody(val itemId: Long)
