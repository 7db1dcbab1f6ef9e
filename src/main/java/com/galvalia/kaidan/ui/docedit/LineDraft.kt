/*
 * Holds one editable document line with quantity, price and discount kept as typed text, and
 * converts it to a DocLine where unparsable text, such as "2,5", becomes 0.0.
 */
package com.galvalia.kaidan.ui.docedit

import com.galvalia.kaidan.data.model.DocLine

data class LineDraft(
    val key: Long,
    val itemCode: String,
    val description: String,
    val uom: String,
    val qty: String,
    val price: String,
    val discount: String = "",
    val taxRate: Double = 0.0,
    val taxCode: String = "",
    val hasSerial: Boolean = false,
    val serials: List<String> = emptyList(),
    val unitFactor: Double = 1.0, // conversion factor of the chosen unit (1 = base)
    // Linked source line for transfers. Blank fromNo = no link.
    val fromType: String = "", val fromNo: String = "", val fromSeq: Int = 0,
    val fromMax: Double = 0.0,
) {
    /**
     * A line counts as a transfer only when fromNo has non-blank text; fromType, fromSeq and
     * fromMax are not checked.
     */
    val isTransfer: Boolean get() = fromNo.isNotBlank()
    fun toLine(): DocLine = DocLine(itemCode, description, uom,
        qty.toDoubleOrNull() ?: 0.0, price.toDoubleOrNull() ?: 0.0, discount.toDoubleOrNull() ?: 0.0,
        taxRate, taxCode, serials, hasSerial, unitFactor,
        fromType, fromNo, fromSeq, fromMax)
}
