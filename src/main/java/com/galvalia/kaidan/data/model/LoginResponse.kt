package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

/** 登录响应（取 token + 用户基本信息） */
@Serializable
data class LoginResponse(
    val token: String,
    val username: String = "",
    val displayName: String = "",
    val refreshToken: String = "",
    val expiresIn: Long = 0L
)
