/*
 * Serializable release description; only versionCode, versionName and url are required, the rest
 * default to empty or zero.
 */
package com.galvalia.kaidan.update

import kotlinx.serialization.Serializable

@Serializable
data class LatestRelease(
    val versionCode: Int,
    val versionName: String,
    val notes: String = "",
    val size: Long = 0,
    val sha256: String = "",
    /** Download URL of the release. */
    val url: String,
    val published: String = "",
)
