/*
 * Holds optional intro and credits start and end positions, each null when absent.
 */
package com.galvevan.mobile.data

data class IntroCreditsMarkers(
    val introStart: Double? = null, val introEnd: Double? = null,
    val creditsStart: Double? = null, val creditsEnd: Double? = null,
)
