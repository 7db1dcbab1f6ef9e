/*
 * Describes a payment method by code and type, with cash and reference-acceptance flags.
 */
package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val code: String,
    val type: String = "",
    val isCash: Boolean = false,
    val acceptRef: Boolean = false
)
