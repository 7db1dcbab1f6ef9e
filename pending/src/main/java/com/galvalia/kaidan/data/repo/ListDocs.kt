package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc

/**
 * 从本地存储读单据列表，按类型和关键字（单号/客户名/参考号）过滤。
 */
suspend fun GatewaySalesRepository.listDocs(query: String, type: DocType): Result<List<SalesDoc>> = io {
    // A blank query after trimming matches every document of the type.
    val q = query.trim()
    // 现销类型也列出带 fromCashSale 标记的单据；已删除的不列
    store.docs().docs
        .filter { (it.docType == type || type == DocType.CASH_SALE && it.fromCashSale) && !it.isDeleted && (q.isEmpty() || it.docNo.contains(q, ignoreCase = true) || it.customerName.contains(q, ignoreCase = true) || it.ref.contains(q, ignoreCase = true)) }
        // 新建的排最前（按 createdAt 倒序，相同时再按 docNo 倒序）
        .sortedWith(compareByDescending<SalesDoc> { it.createdAt }.thenByDescending { it.docNo })
}
