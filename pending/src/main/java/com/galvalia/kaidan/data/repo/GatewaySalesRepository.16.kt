/*
 * Settles the customer payment on a sales document by posting an AR receipt to the gateway, which
 * knocks the document off against its invoice. settleReceipt first searches the gateway for a
 * receipt already posted under the same description, and posts only when none is found. A receipt
 * number is drawn from the series and the local "OR" counter kept in LocalStore. The drawn number
 * and the final outcome are both written back through replaceDoc, so a later attempt starts from
 * the stored doc.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.IOException
import kotlin.math.abs
import kotlin.math.min

/** Sales documents on the gateway. */
class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val series: suspend () -> String,
) : SalesRepository {

    private companion object

    /**
     * Posts the AR receipt for [doc] and knocks it off against the invoice.
     * The outcome (receipt number or error) is stored on the doc and returned.
     */
    private suspend fun settleReceipt(doc: SalesDoc): SalesDoc {
        // A doc with no receipt pending comes back unchanged, without any gateway call.
        if (!doc.receiptPending) return doc
        val desc = "Payment for ${doc.docNo}"
        val net = doc.total
        // Example: a total of 100.00 with payments of 60.00 and 39.95 gives a diff of 0.05, so the
        // last line becomes 40.00. A diff of 0.25 leaves the payments as they are.
        val diff = Money.round2(net - doc.payments.sumOf { it.amount })
        // A small rounding difference is absorbed by the last payment line.
        val pays = if (diff != 0.0 && abs(diff) <= 0.1) {
            doc.payments.mapIndexed { i, x ->
                if (i == doc.payments.lastIndex) x.copy(amount = Money.round2(x.amount + diff)) else x
            }
        } else {
            doc.payments
        }
        val paid = Money.round2(pays.sumOf { it.amount })
        var cur = doc
        val result = try {
            // A receipt from an earlier attempt is found by its description.
            var existing: JsonObject? = runCatching {
                // Single quotes in the description are doubled to stay inside the filter literal.
                // Any failure of this lookup counts as no receipt found.
                rowsOf(
                    gw.get(
                        "arreceipts",
                        query = mapOf(
                            "filter" to "Description eq '${desc.replace("'", "''")}'",
                            "pageSize" to "1",
                        ),
                    )
                ).firstOrNull()
            }.getOrNull()
            var tries = 0
            var settled: SalesDoc
            // Each pass either ends on a found or just-posted receipt, or clears a clashing number
            // and goes round again. After a successful post, the next pass breaks through the
            // found branch.
            while (true) {
                val found = existing
                if (found != null) {
                    settled = cur.copy(
                        payments = pays,
                        receiptPending = false,
                        receiptNo = found.str("DocNo").ifEmpty { cur.receiptNo },
                        receiptKey = found.str("DocKey").ifEmpty { "?" },
                        errorMessage = "",
                        isDataError = false,
                    )
                    break
                }
                if (cur.receiptNo.isBlank()) {
                    // The receipt number is built from the series and the local "OR" counter.
                    val seriesCode = runCatching { series() }.getOrDefault("")
                    if (seriesCode.isNotBlank()) {
                        // The counter is raised in the store before its value is used, so attempts
                        // never share a drawn value. If the series is blank, the body is sent
                        // without DocNo.
                        val docs = store.updateDocs { d ->
                            d.copy(counters = d.counters + ("OR" to (d.counters["OR"] ?: 0) + 1))
                        }
                        cur = cur.copy(receiptNo = makeDocNo("OR", seriesCode, docs.counters["OR"] ?: 0))
                        // The doc carrying the new number is saved before posting, so a later
                        // attempt reuses that number instead of drawing another.
                        replaceDoc(cur.docNo, cur)
                    }
                }
                val no = cur.receiptNo
                val body = buildJsonObject {
                    if (no.isNotBlank()) put("DocNo", no)
                    put("DebtorCode", doc.customerCode)
                    put("DocDate", doc.docDate)
                    put("Description", desc)
                    put("PaymentMethodDetail", buildJsonArray {
                        for (x in pays) {
                            add(buildJsonObject {
                                put("PaymentMethod", x.method)
                                put("PaymentAmt", x.amount)
                                if (x.ref.isNotBlank()) put("ChequeNo", x.ref.take(20))
                            })
                        }
                    })
                    put("KnockOffDetail", buildJsonArray {
                        add(buildJsonObject {
                            put("DocType", "RI")
                            put("DocNo", doc.docNo)
                            // The knock-off never exceeds the total: payments of 105.00 against
                            // 100.00 knock off 100.00.
                            put("PaidAmount", min(paid, net))
                        })
                    })
                }
                try {
                    val res = gw.post("arreceipts", body)
                    // The receipt is read from "data" or "value" when the reply is wrapped. A
                    // reply that is not an object becomes an empty object, which still ends the
                    // loop with receiptKey "?".
                    existing = (res as? JsonObject)?.let { it.obj("data") ?: it.obj("value") ?: it }
                        ?: JsonObject(emptyMap())
                } catch (e: ApiException) {
                    // The receipt number is taken: drop it and draw a new one.
                    if (e.isAlreadyExists() && no.isNotBlank() && tries < 30) {
                        tries++
                        cur = cur.copy(receiptNo = "")
                        continue
                    }
                    throw e
                }
            }
            settled
        } catch (e: ApiException) {
            // The error is recorded on cur, so a receipt number drawn during this attempt is kept
            // for the next one.
            cur.copy(errorMessage = e.message ?: "", isDataError = e.isDataError())
        } catch (e: IOException) {
            // Exceptions other than ApiException and IOException are not caught here and skip the
            // final save.
            cur.copy(errorMessage = tr("没有网络", "No internet connection"))
        }
        replaceDoc(doc.docNo, result)
        return result
    }
}
