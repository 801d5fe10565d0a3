/*
 * Holds one playback position, which defaults to 0.0 when not supplied.
 */
package com.galvevan.mobile.data

data class ProgressResponse(val position: Double = 0.0)
