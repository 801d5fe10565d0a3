/*
 * Bundles a method, an optional URL, a token and the subtitle and audio track lists; every field
 * has a default, and the lists default to empty.
 */
package com.galvevan.mobile.data

data class CastStartResponse(
    val method: String = "",
    val castUrl: String? = null,
    val castToken: String = "",
    val subtitles: List<CastSubtitle> = emptyList(),
    val audioTracks: List<CastAudioTrack> = emptyList(),
)
