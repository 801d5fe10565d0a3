/*
 * Holds one heartbeat outcome; kicked stays false unless a caller sets it.
 */
package com.galvevan.mobile.data

data class PlaybackHeartbeatResult(val kicked: Boolean = false)
