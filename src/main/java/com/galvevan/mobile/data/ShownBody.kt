package com.galvevan.mobile.data

// shown-marker 请求体。
data class ShownBody(
    val context: String,
)
