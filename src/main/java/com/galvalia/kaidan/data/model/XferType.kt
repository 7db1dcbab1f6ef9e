/*
 * Defines the three transfer-type codes and maps each to a display label.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.tr

object XferType {
    const val SO = "SO"   // Sales Order
    const val QT = "QT"   // Quotation
    const val DO = "DO"   // Delivery Order

    /**
     * An unknown code is returned unchanged as its own label.
     */
    fun label(t: String): String = when (t) {
        SO -> tr("销售订单", "Sales Order")
        QT -> tr("报价单", "Quotation")
        DO -> tr("送货单", "Delivery Order")
        else -> t
    }
}
