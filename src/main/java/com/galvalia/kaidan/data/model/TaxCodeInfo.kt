/*
 * Serializable tax code record; absent description, rate and inclusive fields take defaults.
 */
package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TaxCodeInfo(
    val code: String,
    val description: String = "",
    val rate: Double = 0.0,
    val inclusive: Boolean = false,
)
