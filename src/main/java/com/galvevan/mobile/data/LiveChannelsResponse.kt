/*
 * Channel list reply, which stays an empty list when no channels are sent.
 */
package com.galvevan.mobile.data

data class LiveChannelsResponse(val channels: List<LiveChannel> = emptyList())
