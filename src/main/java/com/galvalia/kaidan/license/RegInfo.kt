package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/** Registration details the licence server holds for this device; status "pending" or "rejected". */
@Serializable
data class RegInfo(
    val status: String = "",
    val name: String = "",
    val company: String = "",
    val email: String = "",
    val phone: String = "",
)
