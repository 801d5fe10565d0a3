/*
 * Request body naming the channel whose live cast should start.
 */
package com.galvevan.mobile.data

data class LiveCastStartRequest(val channelId: Long)
