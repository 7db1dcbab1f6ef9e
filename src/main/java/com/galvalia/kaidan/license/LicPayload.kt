package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/** Licence payload; every field falls back to its default when absent. */
@Serializable
internal data class LicPayload(
    val v: Int = 1,
    val pkg: String = "",
    val device: String = "",
    val status: String = "trial",
    val trialStart: Long = 0,
    val trialEnd: Long = 0,
    val licensee: String = "",
    val pid: String = "",
    val series: String = "",
    val issued: Long = 0,
)
