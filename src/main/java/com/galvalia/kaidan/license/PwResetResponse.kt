package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/**
 * 비밀번호 재설정 요청에 대한 서버 응답.
 */
@Serializable
internal data class PwResetResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String = "",
    val email: String = "",
    val token: String = "",
    val sig: String = "",
)
