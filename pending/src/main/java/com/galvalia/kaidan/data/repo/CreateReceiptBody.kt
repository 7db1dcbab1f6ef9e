/*
 * Creates a customer receipt on the gateway for a sales document that pays off earlier documents,
 * holding `createLock` so only one creation numbers and posts at a time. Each attempt raises the
 * stored "OR" counter, builds a JSON body with payment and knock-off lines, and posts it. An
 * already-exists error retries with the next number. The gateway reply, or a remote lookup after a
 * network failure, supplies the final number, key and status. The document is then stored locally,
 * marked unsynced, and a best-effort push runs after the lock is released.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException

/** POST /arreceipts. */
suspend fun GatewaySalesRepository.createReceiptBody(doc: SalesDoc): SalesDoc {
    // A receipt must settle at least one document, so this is checked before any counter is
    // consumed.
    if (doc.knockOffs.isEmpty()) throw ApiException(tr("请勾选要收款的单据", "Tick the documents being paid"))
    val s = series()
    if (s.isBlank()) throw ApiException(tr("还没有取得本机单号系列", "This device has no document series yet"))
    val saved = createLock.withLock {
        var saved: SalesDoc? = null
        var attempt = 0
        // Takes the next receipt number until the gateway accepts one that is not taken yet.
        while (true) {
            // The counter is saved before posting, so a rejected attempt still uses up its number;
            // a missing counter counts as 0, giving 1 first, and 4 becomes 5.
            val counted = store.updateDocs { it.copy(counters = it.counters + ("OR" to ((it.counters["OR"] ?: 0) + 1))) }
            val docNo = makeDocNo("OR", s, counted.counters["OR"] ?: 0)
            val body = buildJsonObject {
                put("DocNo", docNo)
                put("DebtorCode", doc.customerCode)
                put("DocDate", doc.docDate)
                // A ref of "INV9" gives "Receipt INV9"; a blank ref gives just "Receipt", and the
                // text is cut to 80 characters.
                put("Description", (listOf("Receipt") + listOfNotNull(doc.ref.ifBlank { null })).joinToString(" ").take(80))
                if (doc.remark.isNotBlank()) put("Note", doc.remark)
                put("PaymentMethodDetail", buildJsonArray {
                    doc.payments.forEach { p -> add(buildJsonObject {
                        put("PaymentMethod", p.method)
                        put("PaymentAmt", p.amount)
                        if (p.ref.isNotBlank()) put("ChequeNo", p.ref.take(30))
                    }) }
                })
                put("KnockOffDetail", buildJsonArray {
                    doc.knockOffs.forEach { k -> add(buildJsonObject {
                        put("DocType", k.docType)
                        put("DocNo", k.docNo)
                        put("PaidAmount", k.amount)
                    }) }
                })
            }
            // The reply is unwrapped from "data" or "value" when present; a non-object reply
            // becomes an empty object, so the fields below fall back.
            val row = try {
                val res = gw.post("arreceipts", body)
                (res as? JsonObject)?.let { obj(it, "data") ?: obj(it, "value") ?: it } ?: JsonObject(emptyMap())
            } catch (e: ApiException) {
                // Other gateway errors, or more than 30 duplicate retries, propagate.
                if (isAlreadyExists(e) && attempt < 30) {
                    attempt += 1
                    continue
                }
                throw e
            } catch (e: IOException) {
                // Offline: the receipt may still have reached the gateway, so look it up by number.
                runCatching { findRemote(DocType.RECEIPT, docNo) }.getOrNull() ?: throw ApiException(tr("没有网络，收款需要联网。", "No internet connection - receipts need to be online."))
            }
            // An absent or empty returned number keeps the locally generated one.
            val savedDocNo = str(row, "DocNo")?.ifEmpty { null } ?: docNo
            // `erpDocNo` is "?" when the gateway gives no non-empty DocKey.
            val result = doc.copy(
                docNo = savedDocNo,
                docKey = str(row, "DocKey"),
                clientOrderNo = savedDocNo,
                erpDocNo = str(row, "DocKey")?.ifEmpty { null } ?: "?",
                kingdeeStatus = str(row, "DocStatus"),
                updatedAt = System.currentTimeMillis(),
            )
            // Any stored document with the same number is replaced, and the number joins the
            // unsynced list only once.
            store.updateDocs { d -> d.copy(docs = (d.docs.filterNot { it.docNo == result.docNo }) + result, unsynced = (d.unsynced + result.docNo).distinct()) }
            saved = result
            break
        }
        // The loop exits only after `saved` is set or by throwing, so this is non-null.
        saved!!
    }
    // Push failures are ignored; the receipt is already saved locally.
    runCatching { pushUnsynced(store.docs()) }
    return saved
}
