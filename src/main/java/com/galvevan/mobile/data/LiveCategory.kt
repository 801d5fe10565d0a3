/*
 * One live category with its name, channel count and optional provider.
 */
package com.galvevan.mobile.data

data class LiveCategory(
    val id: Long = 0,
    val name: String = "",
    val count: Int = 0,
    val provider: String? = null,
)
