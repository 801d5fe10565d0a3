/*
 * Wraps only the id of the item to start casting.
 */
package com.galvevan.mobile.data

data class CastStartRequest(val itemId: Long)
