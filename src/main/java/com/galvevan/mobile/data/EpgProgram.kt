package com.galvevan.mobile.data

import com.google.gson.annotations.SerializedName

/** One EPG program — title, optional description and its start/stop timestamps. */
data class EpgProgram(
    val title: String = "",
    val description: String? = null,
    @SerializedName("start_ts") val startTs: Long = 0,
    @SerializedName("stop_ts") val stopTs: Long = 0,
)
