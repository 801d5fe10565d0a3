/*
 * Describes a subtitle: source, index or external path, codec, language, default and forced flags,
 * title.
 */
package com.galvevan.mobile.data

data class PlaybackSubtitle(
    val source: String,
    val streamIndex: Int?,
    val externalPath: String?,
    val codec: String,
    val language: String,
    val isDefault: Boolean,
    val isForced: Boolean,
    val title: String?
)
