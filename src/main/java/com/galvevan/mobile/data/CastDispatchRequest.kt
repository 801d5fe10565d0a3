/*
 * Pairs a target device id with an item id and a start position that defaults to 0 seconds.
 */
package com.galvevan.mobile.data

data class CastDispatchRequest(
    val targetDeviceId: String,
    val itemId: Long,
    val positionSeconds: Long = 0,
)
