/*
 * Filters the stored document list in memory by type and search text and returns it sorted,
 * without calling the gateway.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc

/** Non-deleted docs of [type] (for cash sales also those flagged as from a cash sale) matching the query, newest first. */
internal suspend fun GatewaySalesRepository.listDocsQuery(query: String, type: DocType): List<SalesDoc> {
        // Trimming makes a query of only spaces count as empty.
        val q = query.trim()
        // Docs with the same createdAt fall back to docNo, also descending.
        return store.docs().docs
            .filter { it.docType == type || (type == DocType.CASH_SALE && it.fromCashSale) }
            .filterNot { it.isDeleted }
            .filter {
                // A doc is kept if any one of the three fields contains the text, ignoring case;
                // for example, query "ab" matches docNo "INV-AB01".
                q.isEmpty() || it.docNo.contains(q, ignoreCase = true) ||
                    it.customerName.contains(q, ignoreCase = true) ||
                    it.ref.contains(q, ignoreCase = true)
            }
            .sortedWith(compareByDescending<SalesDoc> { it.createdAt }.thenByDescending { it.docNo })
    }
