/*
 * Holds one stock item as a serializable record whose price, balance and onSo are in a currently
 * selected unit. units() lists the item's units, and inUnit() picks one of them and rescales the
 * item to it.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.Money
import kotlinx.serialization.Serializable

@Serializable
data class StockItem(
    val code: String,
    val description: String,
    val uom: String = "UNIT",
    val price: Double = 0.0,
    val barcode: String = "",
    val taxCode: String = "",
    val hasSerial: Boolean = false,
    val stockControl: Boolean = true,
    val uomRate: Double = 1.0, // factor: base units per 1 selected unit
    val balance: Double? = null, // qty in the selected unit
    val onSo: Double? = null,    // qty in the selected unit
    val uomRates: Map<String, Double> = emptyMap(), // unit name → base units per 1 unit
    val group: String = "",      // item group
    val image: Boolean = false,  // a photo is attached
    val uoms: List<ItemUom> = emptyList(), // alternate-unit breakdown
    val modified: String = "",
    // the unit the qty currently refers to
    val scanUnit: String = "",
) {
    /**
     * An empty uoms yields a single entry built from the item's own unit, so the current unit can
     * always be matched.
     */
    fun units(): List<ItemUom> =
        if (uoms.isEmpty()) listOf(ItemUom(uom = uom, rate = uomRate, price = price, barcode = barcode)) else uoms

    /** This item but displaying [u] as the unit by converting price/balance/onSo to [u]'s rate;
     *  returns this item unchanged when [u] is not one of its units. */
    fun inUnit(u: String): StockItem {
        val x = units().firstOrNull { it.uom.equals(u, ignoreCase = true) } ?: return this
        // Matching the current unit only clears scanUnit, with no rescaling.
        if (x.uom.equals(uom, ignoreCase = true)) return copy(scanUnit = "")   // already in that unit
        // Example: current rate 1, target rate 12 gives f = 1/12, so a balance of 24 becomes 2.
        val f = uomRate / x.rate.coerceAtLeast(1e-9)           // new units per 1 current unit
        // A positive price on the target unit wins; otherwise price scales by target over current
        // rate, e.g. 0.50 × 12 / 1 = 6.00. Null balance and onSo stay null.
        return copy(
            uom = x.uom, uomRate = x.rate, barcode = x.barcode,
            price = if (x.price > 0) x.price else Money.round2(price * x.rate / uomRate.coerceAtLeast(1e-9)),
            balance = balance?.let { it * f }, onSo = onSo?.let { it * f }, scanUnit = "",
        )
    }
}
