/*
 * Describes an audio track; Gson maps snake_case JSON keys onto these properties.
 */
package com.galvevan.mobile.data

import com.google.gson.annotations.SerializedName

/**
 * Default and forced flags are Ints, not Booleans, and start at 0; the other descriptive fields
 * may be null.
 */
data class ResolvedAudioTrack(
    @SerializedName("stream_index") val streamIndex: Int = 0,
    val codec: String? = null,
    val language: String? = null,
    val channels: Int? = null,
    @SerializedName("is_default") val isDefault: Int = 0,
    @SerializedName("is_forced") val isForced: Int = 0,
    val title: String? = null
)
