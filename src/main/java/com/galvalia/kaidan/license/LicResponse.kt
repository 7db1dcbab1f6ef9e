/*
 * Models one license server reply as a serializable data class.
 */
package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a reply missing any key still decodes.
 */
@Serializable
data class LicResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String = "",
    val token: String = "",
    val sig: String = "",
    val info: String = "",
    val trialDays: Int = 30,
    val reg: RegInfo? = null,
    val support: SupportInfo? = null,
    val features: Features? = null,
    val unlock: UnlockInfo? = null,
)
