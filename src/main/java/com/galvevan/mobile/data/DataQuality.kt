package com.galvevan.mobile.data

/**
 * Calidad elegida para datos móviles. The enum name is what PlaybackPreferences stores; the
 * heights are QualitySelection's ladder, and AUTO sets no cap.
 */
enum class DataQuality(
    val label: String,
    val targetHeight: Int?,
) {
    AUTO("Auto", null),
    P1080("1080p", 1080),
    P720("720p", 720),
    P480("480p", 480),
    P360("360p", 360),
}
