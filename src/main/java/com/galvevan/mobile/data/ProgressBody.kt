/*
 * Carries a single playback position as a Double, with no default.
 */
package com.galvevan.mobile.data

data class ProgressBody(val position: Double)
