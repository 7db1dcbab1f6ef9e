/*
 * Serializable update-check reply; missing fields default to no update, not forced, checkHours 6.
 */
package com.galvalia.kaidan.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateResponse(
    val ok: Boolean = false,
    val update: Boolean = false,
    val force: Boolean = false,
    val latest: LatestRelease? = null,
    val checkHours: Int = 6,
)
