package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import java.io.IOException
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Record the payment: POST /arreceipts. Unlike invoices, this REQUIRES the internet.
 *
 *  A failed POST (IOException) does not prove the server never got it, so before giving up we look the number up
 *  on the server (findRemote); if a document with this number is found, we adopt it instead of failing. **/

internal suspend fun GatewaySalesRepository.createReceiptBlock(doc: SalesDoc): SalesDoc {
    // Both checks run before the counter is touched, so rejected input uses up no number.
    if (doc.knockOffs.isEmpty()) throw ApiException(tr("请勾选要收款的单据", "Tick the documents being paid"))
    val s = series()
    if (s.isBlank())
        throw ApiException(tr("还没有取得本机单号系列", "This device has no document series yet"))
    // Holding createLock keeps counter bumps and POSTs from overlapping with other creates.
    return createLock.withLock {
        // Receipt (OR) numbers come from their own counter.
        var tries = 0
        while (true) {
            // The counter is saved before the POST, so a number is never handed out twice, even
            // when the POST fails; gaps in the OR sequence are possible.
            val n = store.updateDocs { it.copy(counters = it.counters + ("OR" to (it.counters["OR"] ?: 0) + 1)) }
            val docNo = makeDocNo("OR", s, n.counters["OR"] ?: 0)
            val body = buildJsonObject {
                put("DocNo", docNo)
                put("DebtorCode", doc.customerCode)
                put("DocDate", doc.docDate)
                val ref = listOfNotNull(doc.ref.takeIf { it.isNotBlank() })
                // Ref "INV-7" gives "Receipt INV-7"; a blank ref gives just "Receipt". The text is
                // cut to 80 characters.
                put("Description", (listOf("Receipt") + ref).joinToString(" ").take(80))
                if (doc.remark.isNotBlank()) put("Note", doc.remark)
                put("PaymentMethodDetail", buildJsonArray {
                    doc.payments.forEach { p ->
                        add(buildJsonObject {
                            put("PaymentMethod", p.method)
                            put("PaymentAmt", p.amount)
                            // The reference is cut to 30 characters.
                            if (p.ref.isNotBlank()) put("ChequeNo", p.ref.take(30))
                        })
                    }
                })
                put("KnockOffDetail", buildJsonArray {
                    doc.knockOffs.forEach { k ->
                        add(buildJsonObject {
                            put("DocType", k.docType)
                            put("DocNo", k.docNo)
                            put("PaidAmount", k.amount)
                        })
                    }
                })
            }
            val response = try {
                (gw.post("arreceipts", body) as? JsonObject)?.let { it.obj("data") ?: it.obj("value") ?: it }
                    ?: JsonObject(emptyMap())
            } catch (e: ApiException) {
                // Only AlreadyExists (the number is taken on the server) leads to a retry with the next counter value.
                if (!isAlreadyExists(e)) throw e
                // safeguard against retrying forever
                if (tries >= 30) throw e
                // Thirty retries are allowed, so at most 31 numbers are tried before the
                // AlreadyExists error is rethrown.
                tries++
                continue
            } catch (e: IOException) {
                // The POST may still have arrived: look the number up; if it is not found, fail loudly.
                runCatching { findRemote(DocType.RECEIPT, docNo) }.getOrNull()
                    ?: throw ApiException(tr("没有网络，收款需要联网。", "No internet connection - receipts need to be online."))
            }
            // A number returned by the server wins over the local one; with no DocNo in the reply
            // the local number is kept.
            val confirmed = response.str("DocNo").ifEmpty { docNo }
            val confirmedKey = response.str("DocKey")
            val saved = doc.copy(
                docNo = confirmed, docKey = confirmedKey, syncedAt = System.currentTimeMillis(),
                remoteDocNo = confirmed, remoteDocKey = confirmedKey.ifEmpty { "?" },
                docStatus = response.str("DocStatus"))
            // Any local document with the same number is replaced, and the number is queued as
            // unsynced only once.
            store.updateDocs { it.copy(
                docs = it.docs.filterNot { d -> d.docNo == saved.docNo } + saved,
                unsynced = (it.unsynced + saved.docNo).distinct()) }
            return@withLock saved
        }
    }.also { runCatching { pushUnsynced(store.docs()) } } // try to push pending documents right away; failures are ignored
}
