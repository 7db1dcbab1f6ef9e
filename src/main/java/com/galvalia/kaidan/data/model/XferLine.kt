/*
 * Holds one source-document line's pricing and computes its discount for a chosen quantity,
 * rounded by Money.round2.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.Money

/** One line from a source document. */
data class XferLine(
    val seq: Int,
    val itemCode: String,
    val description: String,
    val uom: String,
    val remaining: Double,   // qty not yet taken
    val unitPrice: Double,
    val discount: Double = 0.0,
    val discountPct: Double = 0.0,
    val srcQty: Double = 0.0,
    val taxCode: String = "",
) {
    /** Discount value for [qty] units, rounded to 2 decimals. */
    fun discountFor(qty: Double): Double =
        Money.round2(
            when {
                // A percentage discount takes priority over the fixed amount: a unit price of 100,
                // 2 units and 10% gives 20.00.
                discountPct > 0 -> unitPrice * qty * discountPct / 100.0
                // Otherwise the fixed discount is prorated by quantity: 30 over srcQty 3, taking
                // 2, gives 20.00; a zero srcQty gives 0.
                srcQty > 0 -> discount * qty / srcQty
                else -> 0.0
            }
        )
}
