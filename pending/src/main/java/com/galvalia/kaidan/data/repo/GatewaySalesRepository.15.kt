/*
 * Keeps sales documents in a local store and tracks which document numbers still need pushing to a
 * remote gateway, using the store's unsynced list deduplicated with distinct. Deletion is a soft
 * delete done under createLock and then pushed outside the lock. A retry clears the failure flag
 * before running the pending upload pass.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalDocs
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val createLock: Mutex,
) : SalesRepository {

    private companion object

    // Swaps the document numbered oldNo for newDoc and marks newDoc as unsynced instead.
    private suspend fun replaceDoc(oldNo: String, newDoc: SalesDoc) {
        // If oldNo is absent, docs stay unchanged, but newDoc.docNo is still added to unsynced.
        store.updateDocs { d ->
            d.copy(
                docs = d.docs.map { if (it.docNo == oldNo) newDoc else it },
                unsynced = (d.unsynced - oldNo + newDoc.docNo).distinct()
            )
        }
    }

    // Looks up a single remote row by document number; single quotes are doubled for the filter.
    private fun findRemote(type: DocType, docNo: String): JsonObject? =
        rowsOf(
            gw.get(
                entityOf(type),
                query = mapOf(
                    "filter" to "DocNo eq '${docNo.replace("'", "''")}'",
                    "pageSize" to "1"
                )
            )
        ).firstOrNull()

    /**
     * Resets only the matching document, then returns whatever the general upload pass yields.
     */
    override suspend fun retryUpload(docNo: String): Result<UploadResult> {
        store.updateDocs { d ->
            d.copy(
                docs = d.docs.map {
                    if (it.docNo == docNo) {
                        // A failed doc becomes "pending"; otherwise its status is kept. isFailed
                        // is cleared either way.
                        it.copy(status = if (it.isFailed) "pending" else it.status, isFailed = false)
                    } else {
                        it
                    }
                }
            )
        }
        return uploadPending()
    }

    override suspend fun deleteLocalDoc(docNo: String): Result<Unit> = io {
        // The existence and upload checks and the status change run under the lock, so no other
        // holder interleaves.
        createLock.withLock {
            val doc = store.docs().docs.firstOrNull { it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // Documents already uploaded are rejected before anything in the store changes.
            if (doc.isUploaded) {
                throw ApiException(
                    tr(
                        "已存入后台的单据不能在这里删除",
                        "Documents already saved to AutoCount cannot be deleted here"
                    )
                )
            }
            // The entry is kept but marked "deleted" and queued in unsynced, so the next push
            // carries the deletion.
            store.updateDocs { d ->
                d.copy(
                    docs = d.docs.map {
                        if (it.docNo == docNo) it.copy(status = "deleted") else it
                    },
                    unsynced = (d.unsynced + docNo).distinct()
                )
            }
        }
        // Push failures are ignored; the deletion stays in the unsynced list.
        runCatching { pushUnsynced(store.docs()) }
    }
}
