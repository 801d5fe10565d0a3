/*
 * Describes a subtitle track; Gson maps snake_case JSON keys onto these properties.
 */
package com.galvevan.mobile.data

import com.google.gson.annotations.SerializedName

/**
 * Source defaults to "embedded", while streamIndex and externalPath are both nullable and may be
 * absent; default and forced flags are Ints starting at 0.
 */
data class ResolvedSubtitleTrack(
    val id: Long = 0L,
    val source: String = "embedded",
    @SerializedName("stream_index") val streamIndex: Int? = null,
    @SerializedName("external_path") val externalPath: String? = null,
    val codec: String? = null,
    val language: String? = null,
    @SerializedName("is_default") val isDefault: Int = 0,
    @SerializedName("is_forced") val isForced: Int = 0,
    val title: String? = null
)
