/*
 * Resolves a scanned or typed code to a stock item. It searches the cached master items first,
 * then falls back to a single remote stockitems lookup.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.util.tr
import kotlinx.serialization.json.JsonObject

internal class FindItemByCodeBlock(
    private val code: String,
    private val repository: GatewaySalesRepository,
) {
    suspend operator fun invoke(): StockItem {
        val c = code.trim()
        val all = repository.master().items
        // 条码直接命中
        all.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }?.let { return it }
        // 多单位：按单位条码命中，返回带该单位的商品
        if (repository.multiUom()) all.forEach { it ->
            val u = it.uoms.firstOrNull { u -> u.barcode.isNotEmpty() && u.barcode == c }
            if (u != null) return it.copy(uom = u.uom)
        }
        // 货号命中（忽略大小写）
        all.firstOrNull { it.code.equals(c, true) }?.let { return it }
        // Any failure in the remote lookup, including a response that is not a JsonObject, becomes
        // null and ends in the not-found ApiException.
        return runCatching { repository.toItem(repository.gw.get("stockitems", c) as JsonObject) }.getOrNull()
            ?: throw ApiException(tr("找不到条码 ", "No item found for barcode ") + c + tr(" 对应的商品", ""))
    }
}
