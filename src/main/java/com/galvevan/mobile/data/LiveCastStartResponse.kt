/*
 * Reply to a cast start, where each field stays null when absent.
 */
package com.galvevan.mobile.data

data class LiveCastStartResponse(
    val castUrl: String? = null,
    val castUrlMpegTs: String? = null,
    val mimeHls: String? = null,
    val mimeMpegTs: String? = null,
    val castToken: String? = null,
)
