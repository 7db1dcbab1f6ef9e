/*
 * Holds one item entry of a sale: code, description, unit, quantity, amount.
 */
package com.galvalia.kaidan.data.model

data class SaleLine(
    val itemCode: String,
    val description: String,
    val uom: String,
    val qty: Double,
    val amount: Double
)
