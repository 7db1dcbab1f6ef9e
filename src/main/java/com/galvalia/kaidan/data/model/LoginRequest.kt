/*
 * Serializable login credentials, with the device field defaulting to "android".
 */
package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val device: String = "android",
)
