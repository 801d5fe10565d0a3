package com.galvevan.mobile.data

import com.google.gson.annotations.SerializedName

/** Hero extras of an item: trailer key, logo, rating and cast. */
data class HeroMedia(
    @SerializedName("trailer") val trailerKey: String?,
    @SerializedName("logo") val logoPath: String?,
    val rating: String?,
    val cast: List<CastMember>,
    /** Whether the trailer is reported as cached; null when unknown. */
    @SerializedName("trailerCached") val trailerCached: Boolean? = null,
)
