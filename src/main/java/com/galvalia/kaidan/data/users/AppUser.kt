package com.galvalia.kaidan.data.users

import kotlinx.serialization.Serializable

/** A locally stored app user with a salted password hash. */
@Serializable
data class AppUser(
    val id: String,
    val name: String = "",
    val salt: String = "",
    val hash: String = "",
    val admin: Boolean = false,
    val mustChange: Boolean = false,
    val createdAt: Long = 0L,
)
