package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/** Support contacts sent by the licence server (cached in prefs). */
@Serializable
data class SupportInfo(
    val phone: String = "",
    val email: String = "",
    val whatsapp: String = "",
)
