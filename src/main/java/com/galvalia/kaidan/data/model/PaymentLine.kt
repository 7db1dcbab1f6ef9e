/*
 * Serializable record of one payment: method, amount, and an optional reference.
 */
package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentLine(
    val method: String,
    val amount: Double,
    val ref: String = ""
)
