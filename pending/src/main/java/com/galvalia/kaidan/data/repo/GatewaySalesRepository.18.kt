/*
 * Posts a sales document to the gateway as a JSON body and merges the reply into a copy of the
 * document. postWith reads tax codes and item tax codes from the local master data, builds header
 * fields plus either transfer references or detail lines, posts to the endpoint for the document
 * type, then fills totals, number, key and status from the reply, falling back to locally computed
 * totals. The constructor lambdas are called on every post, so setting changes apply to the next
 * call.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.totals
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.Money
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GatewaySalesRepository(
    internal val gw: GatewayClient,
    internal val store: LocalStore,
    private val invoiceDraft: () -> Boolean = { false },
    private val salesLocation: () -> String = { "" },
    private val agentOf: (username: String) -> String = {""},
) : SalesRepository {

    private companion object

    // -- write ----------------------------------------------------------------

    private suspend fun postWith(doc: SalesDoc, docNo: String, taxEntity: String): SalesDoc {
        // A failure reading master data yields empty lists, so posting still proceeds with fewer
        // tax codes.
        val codes = runCatching { store.master().taxCodes }.getOrDefault(emptyList())
        val itemTaxCode = runCatching { store.master().items }.getOrDefault(emptyList())
            .associate { it.code.uppercase() to it.taxCode }
        val body = buildJsonObject {
            put("DocNo", docNo); put("DebtorCode", doc.customerCode); put("DocDate", doc.docDate)
            if (doc.ref.isNotBlank()) put("Ref", doc.ref)
            // A non-empty tax entity marks the document as not consolidated.
            if (taxEntity.isNotEmpty()) put("ConsolidatedEInvoice", false)
            if (doc.remark.isNotBlank()) put("Remark1", doc.remark)
            if (doc.docType == DocType.CASH_SALE && doc.payMethod.isNotBlank()) put("PaymentMethod", doc.payMethod)
            salesLocation().takeIf { it.isNotBlank() }?.let { put("SalesLocation", it) }
            agentOf(doc.createdBy).takeIf { it.isNotBlank() }?.let { put("SalesAgent", it) }
            // Only invoices not converted from a cash sale become drafts.
            if (doc.docType == DocType.INVOICE && !doc.fromCashSale && invoiceDraft()) put("IsDraft", true) // create as Draft if enabled
            val xfer = doc.lines.filter { it.fromNo.isNotBlank() }
            // A whole-order link takes priority: no line transfers and no Detail are sent in this
            // branch.
            if (doc.fromSo.isNotBlank() && doc.docType != DocType.SALES_ORDER) {
                put("transferFrom", buildJsonArray { add(buildJsonObject { put("docType", "SO"); put("docNo", doc.fromSo) }) })
            } else {
                if (xfer.isNotEmpty()) put("transferFrom", buildJsonArray {
                    xfer.groupBy { it.fromType to it.fromNo }.forEach { (src, ls) ->
                        add(buildJsonObject {
                            put("docType", src.first); put("docNo", src.second)
                            // Lines sharing a source sequence are merged with quantities summed;
                            // two lines from seq 1 with qty 2 and 3 send seq 1, qty 5.
                            put("lines", buildJsonArray { ls.groupBy { it.fromSeq }.forEach { (seq, x) -> add(buildJsonObject { put("seq", seq); put("qty", x.sumOf { it.qty }) }) } })
                        })
                    }
                })
                // Detail carries only lines without a source document; with no transferred lines
                // that is every line.
                if (xfer.isEmpty() || doc.lines.any { it.fromNo.isBlank() }) put("Detail", buildJsonArray {
                    doc.lines.filter { it.fromNo.isBlank() }.forEach { l -> add(buildJsonObject {
                        put("ItemCode", l.itemCode); put("Description", l.description); put("UOM", l.uom); put("Qty", l.qty)
                        put("UnitPrice", l.unitPrice)
                        if (l.discount > 0.0) put("Discount", l.discount.toString())
                        // The item's master tax code wins; a blank result omits TaxCode.
                        val tc = (itemTaxCode[l.itemCode.uppercase()] ?: taxCodeFor(l, codes)).takeIf { it.isNotEmpty() }
                        if (tc != null) put("TaxCode", tc)
                        // serials: comma list + Desc2 "S/N:"
                        if (l.serials.isNotEmpty() && doc.docType != DocType.SALES_ORDER
                        ) {
                            put("SerialNoList", l.serials.joinToString(", "))
                            // Desc2 is capped at 100 characters.
                            put("Desc2", "S/N: ${l.serials.joinToString(", ")}".take(100))
                        }
                    }) }
                })
            }
        }
        val res = gw.post(entityOf(doc.docType), body)
        val o = (res as? JsonObject)?.let { it.obj("data") ?: it.obj("value") ?: it }
        val t = totals(doc.lines)
        // A missing reply or a non-positive net falls back to the local total.
        val net = if (o != null) (o.num("NetTotal", "FinalTotal").takeIf { it > 0 } ?: t.total) else t.total
        val tax = if (o != null && o.has("Tax")) o.num("Tax") else t.tax
        return doc.copy(
            docNo = o?.str("DocNo")?.takeIf { it.isNotEmpty() } ?: docNo,
            total = net,
            tax = tax,
            roundAdjust = Money.round2(net - tax),
            docKey = o?.str("DocKey") ?: "",
            docStatus = o?.str("DocStatus") ?: "",
            updatedAt = System.currentTimeMillis(),
        )
    }

}
