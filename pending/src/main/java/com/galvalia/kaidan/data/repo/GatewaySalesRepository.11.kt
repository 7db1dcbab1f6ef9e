/*
 * Approves a stored sales document on the gateway under a shared lock, records the approved status
 * locally, then tries to push other unsynced documents without letting that affect the result.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val createLock: Mutex,
) : SalesRepository {

    private companion object

    override suspend fun approveDoc(type: DocType, docNo: String): Result<SalesDoc> = io {
        // Lookup, remote approval and local replacement run under the lock, so other work holding
        // the same createLock cannot interleave with them.
        val saved = createLock.withLock {
            val doc = store.docs().docs.find { it.docType == type && it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // A blank docKey means the gateway has no record to act on.
            if (doc.docKey.isBlank()) {
                throw ApiException(
                    tr("这张单还没存入后台", "This document is not in AutoCount yet"),
                )
            }
            try {
                gw.action(entityOf(doc.docType), doc.docKey, "approve")
            } catch (e: ApiException) {
                // An "already approved" error counts as success, so a repeated approval still sets
                // the local status to "A".
                val already = e.message.orEmpty().contains("already approved", ignoreCase = true)
                if (!already) throw e
            }
            doc.copy(status = "A").also { replaceDoc(doc.docNo, it) }
        }
        // Pushing the other unsynced documents is best effort; its failure does not fail the approval.
        runCatching { pushUnsynced(store.docs()) }
        saved
    }
}
