package com.galvevan.mobile.data

/** 编辑 profile 请求体。 */
data class UpdateProfileBody(
    val name: String,
    val avatar: String,
    val isKids: Boolean,
)
