package com.galvalia.kaidan.ui.dashboard

/** One product line: code, name, unit, quantity and amount. */
data class Product(
    val code: String,
    val name: String,
    val uom: String,
    val qty: Double,
    val amount: Double,
)
