package com.galvevan.mobile.data

// 登录 / 我的
data class User(
    val id: Long = 0,
    val username: String = "",
    val isAdmin: Boolean = false,
    /** 当前会话是否在 kids 模式下。 */
    val isKids: Boolean = false,
    /** 当前 profile 显示名(可为空)。 */
    val displayName: String? = null,
    /** 当前 profile 头像标识(可为空)。 */
    val avatar: String? = null,
)
