/*
 * Searches master stock items by the trimmed query, case-insensitive on code and description; a
 * blank query matches all, capped at 1000.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.StockItem

internal suspend fun GatewaySalesRepository.filterItems(query: String): List<StockItem> {
    val q = query.trim()
    // Unit-of-measure barcodes are searched only when multiUom() is true, and empty barcodes never
    // match.
    return master().items.filter { i ->
        q.isEmpty() || i.code.contains(q, true) || i.description.contains(q, true) ||
            (i.barcode.isNotEmpty() && i.barcode.contains(q)) ||
            (multiUom() && i.uoms.any { u -> u.barcode.isNotEmpty() && u.barcode.contains(q) })
    }.take(1000)
}
