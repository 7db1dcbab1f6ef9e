package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/**
 * 비밀번호 재설정 토큰의 페이로드.
 */
@Serializable
internal data class PwResetPayload(
    val pkg: String = "",
    val device: String = "",
    val purpose: String = "",
    val user: String = "",
    val nonce: String = "",
    val issued: Long = 0L,
)
