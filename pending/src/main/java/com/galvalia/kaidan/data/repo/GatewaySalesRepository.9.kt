/*
 * Builds the lines of a transfer source document that are still open for conversion, and lists the
 * source documents that still have such lines. transferSources fetches up to 100 of the customer's
 * uncancelled documents and keeps the first 60 that have a number and key. It then runs openLines
 * on each, at most six at a time, and drops any document that has no open lines. openLines
 * combines the gateway's remaining balance, the source's Detail rows keyed by Seq, and the
 * quantity already held by local drafts.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.data.remote.GatewayClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

// This file shows part of the class GatewaySalesRepository: the code that builds the open
// lines of a transfer document and the calls that list transfer sources and transfer lines.
// Members used here and declared elsewhere in the class:
//   private fun xferEntity(type: String): String
//   suspend fun localXferUse(type: String, docNo: String): Map<Int, Double>
//   fun rowsOf(e: JsonElement): List<JsonObject>
//   fun JsonObject.str(vararg keys: String): String
//   fun JsonObject.num(vararg keys: String): Double
//   fun JsonObject.bool(key: String): Boolean
//   fun JsonObject.arr(vararg keys: String): List<JsonObject>
//   fun JsonObject.obj(key: String): JsonObject?
//   private suspend fun <T> io(block: suspend () -> T): Result<T>
class GatewaySalesRepository(private val gw: GatewayClient) : SalesRepository {

    // --- Lines of a source document still open for conversion, with the source's price /
    // discount / description / unit price / qty / tax code.
    private suspend fun openLines(doc: XferDoc): List<XferLine> {
        val entity = xferEntity(doc.type)
        // To-date remaining balance (drop fully-consumed lines); empty also for cancelled.
        val t = gw.action(entity, doc.docKey, "transferable") as? JsonObject ?: return emptyList()
        if (t.bool("cancelled")) return emptyList()
        // The 1e-9 threshold treats floating-point residue as zero, so a balance such as 1e-12
        // counts as consumed.
        val open = t.arr("lines").filter { it.num("remainingQty") > 1e-9 }
        if (open.isEmpty()) return emptyList()
        // Pricing, description fallback, qty and tax code come from the source document's Detail,
        // keyed by line Seq.
        val full = gw.get(entity, doc.docKey) as? JsonObject
        // The document body may come wrapped in data or value, or bare; all three shapes are
        // accepted.
        val detail = full?.let { it.obj("data") ?: it.obj("value") ?: it }
        // When Detail is absent, the map is empty, so every line falls back to zero price, the
        // transferable quantity and a blank tax code.
        val bySeq = detail?.arr("Detail")?.associateBy { it.num("Seq").toInt() } ?: emptyMap()
        // Subtract qty already used by local drafts of this source document.
        val onDraft = localXferUse(doc.type, doc.docNo)
        return open.mapNotNull { l ->
            val seq = l.num("seq").toInt()
            val d = bySeq[seq]
            // For example, remainingQty 5 with 3 on drafts gives rem 2, while 5 on drafts gives 0
            // and the line is dropped.
            val rem = l.num("remainingQty") - (onDraft[seq] ?: 0.0)
            if (rem <= 1e-9) return@mapNotNull null   // nothing left to convert → drop
            // A discount of "10%" yields amount 0.0 and percent 10.0, "25" yields amount 25.0 and
            // percent 0.0, and unparsable text yields zeros.
            val disc = d?.str("Discount").orEmpty()
            XferLine(seq,
                l.str("itemCode"),
                l.str("description").ifBlank { d?.str("Description").orEmpty() },
                l.str("uom"), rem,
                d?.num("UnitPrice") ?: 0.0,
                if (disc.endsWith("%")) 0.0 else disc.toDoubleOrNull() ?: 0.0,
                if (disc.endsWith("%")) disc.dropLast(1).trim().toDoubleOrNull() ?: 0.0 else 0.0,
                d?.num("Qty") ?: l.num("qty"),
                d?.str("TaxCode").orEmpty())
        }
    }

    // List transferable source docs (not cancelled, same party) of the given type.
    override suspend fun transferSources(type: String, customerCode: String): Result<List<XferDoc>> = io {
        val entity = xferEntity(type)
        // Single quotes are doubled so that a customer code containing one stays inside the filter
        // literal.
        val rows = rowsOf(gw.get(entity, null, mapOf(
            // Party guard: only list same-customer sources.
            "filter" to "DebtorCode eq '${customerCode.replace("'", "''")}' and Cancelled eq 'F'",
            "fields" to "DocKey,DocNo,DocDate,NetTotal,ToDocType",
            "sort" to "DocDate desc",
            "pageSize" to "100")))
        // take(10) keeps only the first ten characters of DocDate.
        val docs = rows.mapNotNull { o ->
            XferDoc(type, o.str("DocNo"), o.str("DocKey"), o.str("DocDate").take(10), o.num("NetTotal"))
                .takeIf { it.docNo.isNotBlank() && it.docKey.isNotBlank() }
        }.take(60)
        val gate = Semaphore(6)
        // Bounded-parallel check of each candidate; keep only docs with open lines left.
        coroutineScope {
            // If any check throws, awaitAll rethrows and coroutineScope cancels the remaining
            // checks, so the whole listing fails.
            docs.map { d ->
                async { gate.withPermit { d.takeIf { openLines(d).isNotEmpty() } } }
            }.awaitAll().filterNotNull()
        }
    }

    override suspend fun transferLines(doc: XferDoc): Result<List<XferLine>> = io { openLines(doc) }
}
