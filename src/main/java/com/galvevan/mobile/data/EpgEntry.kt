package com.galvevan.mobile.data

/** EPG snapshot — now-playing plus upcoming programs. */
data class EpgEntry(
    val now: EpgProgram? = null,
    val next: List<EpgProgram> = emptyList(),
)
