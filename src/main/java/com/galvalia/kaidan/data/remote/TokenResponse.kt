package com.galvalia.kaidan.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reply of `oauth/token` (password and refresh grants); expiresIn is in seconds. */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("expires_in") val expiresIn: Long = 0L,
)
