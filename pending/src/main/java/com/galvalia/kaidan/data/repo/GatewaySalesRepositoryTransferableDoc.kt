/*
 * Decides, while holding a permit from the shared semaphore, whether a source doc still has
 * quantity to transfer, returning an updated copy or null.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.XferDoc
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun GatewaySalesRepository.transferableDoc(
    gate: Semaphore,
    entity: String,
    d: XferDoc,
    type: String,
): XferDoc? = gate.withPermit {
    try {
        transferableCopy(entity, d, type)
    } catch (e: Throwable) {
        d // fail-open: keep the doc
    }
}

private suspend fun GatewaySalesRepository.transferableCopy(entity: String, doc: XferDoc, type: String): XferDoc? {
    // A response that is not a JSON object drops the doc.
    val t = gw.action(entity, doc.docKey, "transferable") as? JsonObject ?: return null
    if (t.bool("cancelled")) return null
    val used = localXferUse(type, doc.docNo)
    val lines = t.arr("lines")
    // A line is still open when the gateway's remainingQty minus the quantity already used locally
    // for that seq exceeds 1e-9; for example, remaining 5 with 5 used locally leaves 0, so that
    // line is closed.
    if (lines.none { it.num("remainingQty") - (used[it.num("seq").toInt()] ?: 0.0) > 1e-9 }) {
        return null // nothing left to move
    }
    return doc.copy(
        hasTransfers = used.isNotEmpty() || lines.any { it.num("transferredQty") > 1e-9 },
    )
}
