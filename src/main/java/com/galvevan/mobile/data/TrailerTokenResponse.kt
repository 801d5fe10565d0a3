package com.galvevan.mobile.data

/**
 * 预告片播放令牌响应:播放地址 `url`,以及 `castToken` 与其有效期 `ttlSeconds`(秒)。
 */
data class TrailerTokenResponse(
    val castToken: String = "",
    val url: String = "",
    val ttlSeconds: Int = 0,
)
