/*
 * One live channel. Its id and xtreamId default to 0, and tier defaults to "baja" when absent.
 */
package com.galvevan.mobile.data

data class LiveChannel(
    val id: Long = 0,
    val xtreamId: Long = 0,
    val name: String = "",
    val logo: String? = null,
    val categoryId: Long = 0,
    val epgChannelId: String? = null,
    val streamUrl: String = "",
    val tier: String = "baja",
    val provider: String? = null,
)
