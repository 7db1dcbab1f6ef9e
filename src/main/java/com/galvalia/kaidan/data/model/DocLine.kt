/*
 * Holds a serializable document line whose subtotal, tax and total are computed on each read from
 * quantity, price, discount and tax rate.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.Money
import kotlinx.serialization.Serializable

@Serializable
data class DocLine(
    val itemCode: String,
    val description: String,
    val uom: String = "UNIT",
    val qty: Double,
    val unitPrice: Double,
    val discount: Double = 0.0,
    val taxRate: Double = 0.0,
    val taxCode: String = "",
    val serials: List<String> = emptyList(),
    val hasSerial: Boolean = false,
    val unitFactor: Double = 1.0,
    // Source document reference; blank when not set.
    val fromType: String = "",
    val fromNo: String = "",
    val fromSeq: Int = 0,
    val fromMax: Double = 0.0,
) {
    /**
     * Discount is a flat amount, not a percentage: qty 3 at 10.0 with discount 5.0 gives 25.0.
     */
    val lineSubtotal: Double get() = Money.round2(qty * unitPrice - discount)
    /**
     * Tax is charged on the discounted, rounded subtotal, with taxRate as a percentage, so 25.0 at
     * 10 gives 2.5.
     */
    val lineTax: Double get() = Money.round2(lineSubtotal * taxRate / 100.0)
    /**
     * Adds the two already-rounded parts, so 25.0 plus 2.5 gives 27.5.
     */
    val lineTotal: Double get() = Money.round2(lineSubtotal + lineTax)
}
