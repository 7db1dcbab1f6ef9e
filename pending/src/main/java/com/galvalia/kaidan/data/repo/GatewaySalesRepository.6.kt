/*
 * Finds one sales document of a given type in the locally stored list, throwing ApiException with
 * a bilingual message when no number matches.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr

class GatewaySalesRepository(
    private val store: LocalStore
) : SalesRepository {

    // Matches the current document number first, then falls back to the old document number.
    override suspend fun getDoc(type: DocType, docNo: String): Result<SalesDoc> = io {
        // Read once, so both passes search the same snapshot.
        val docs = store.docs()
        // Type must match in both passes.
        docs.docs.firstOrNull { it.docType == type && it.docNo == docNo }
            ?: docs.docs.firstOrNull { it.docType == type && it.oldDocNo == docNo }
            ?: throw ApiException(tr("找不到单据 $docNo", "Document $docNo not found"))
    }
}
