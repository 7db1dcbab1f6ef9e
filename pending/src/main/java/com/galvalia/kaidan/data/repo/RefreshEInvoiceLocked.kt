package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.SalesDoc
import kotlinx.coroutines.sync.withLock

internal suspend fun GatewaySalesRepository.refreshEInvoiceLocked(doc: SalesDoc): SalesDoc {
        // Only uploaded documents with a number can be looked up on the server; anything else
        // comes back unchanged.
        if (!doc.isUploaded || doc.docNo.isBlank()) return doc
        val row = rowsOf(gw.get(entityOf(doc.docType), query = mapOf(
            "filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'",
            "fields" to "DocKey,DocNo,EInvoiceStatus,EInvoiceUuid,EInvoiceValidationLink",
            "pageSize" to "1"
        ))).firstOrNull() ?: return doc
        // A local DocKey is kept if present; the e-invoice fields always take the server's values,
        // even when blank.
        val updated = doc.copy(
            docKey = doc.docKey.ifBlank { str(row, "DocKey") },
            eInvoiceStatus = str(row, "EInvoiceStatus"),
            eInvoiceUuid = str(row, "EInvoiceUuid"),
            eInvoiceLink = str(row, "EInvoiceValidationLink")
        )
        if (updated != doc) {
            createLock.withLock {
                val current = store.docs().docs
                // Only replaces the stored copy if the document is still in the store once the
                // lock is held.
                if (current.any { it.docType == doc.docType && it.docNo == doc.docNo }) replaceDoc(doc.docNo, updated)
            }
        }
        return updated
    }
