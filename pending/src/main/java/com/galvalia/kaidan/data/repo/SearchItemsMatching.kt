package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.StockItem

internal suspend fun GatewaySalesRepository.searchItemsMatching(query: String): List<StockItem> {
        val q = query.trim()
        return master().items
            .asSequence()
            .filter {
                q.isEmpty() ||
                    it.code.contains(q, ignoreCase = true) ||
                    it.description.contains(q, ignoreCase = true) ||
                    (it.barcode.isNotEmpty() && it.barcode.contains(q))
            }
            .take(1000).toList()
    }
