package com.galvalia.kaidan.license

import kotlinx.serialization.Serializable

/**
 * Feature flags; new fields need defaults so data lacking them still decodes.
 */
@Serializable
data class Features(
    // Defaults to false when the field is absent.
    val serial: Boolean = false,
)
