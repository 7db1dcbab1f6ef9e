package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.util.tr
import kotlinx.serialization.json.JsonObject

/** 按条码/货号在本地 master 里找商品；找不到则回退到网关单查 stockitems。 */
suspend fun GatewaySalesRepository.findItemByCode(code: String): Result<StockItem> = io {
    val c = code.trim()
    // 先取本地主数据快照按条码找，再按货号（忽略大小写）找
    val items = master().items
    // An empty barcode is skipped so a blank code can never match an item that simply has no
    // barcode.
    items.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }?.let { return@io it }
    items.firstOrNull { it.code.equals(c, ignoreCase = true) }?.let { return@io it }
    // 回退：网关单查。单查报错归一成 null，按"找不到"处理
    val fallback = runCatching { toItem(gw.get("stockitems", c) as JsonObject) }.getOrNull()
    val hit = fallback
        ?: throw ApiException(
            tr("找不到条码 $c 对应的商品", "No item found for barcode $c"),
        )
    hit
}
