/*
 * Wraps a stream id, which has a default so it builds without arguments.
 */
package com.galvevan.mobile.data

data class PlaybackStreamId(val id: String = "")
