/*
 * Posts sales documents through the gateway client and attaches the customer's tax entity ID, but
 * only for cash sales and invoices. The ID is read from the debtors endpoint and cached for ten
 * minutes under the upper-cased account code. If posting with an ID fails with a data error about
 * consolidated or e-invoicing, the post is retried once without the ID.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.TaxCodeInfo
import com.galvalia.kaidan.data.remote.GatewayClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class GatewaySalesRepository(private val gw: GatewayClient) : SalesRepository {

    private companion object

    // Map a line to its AutoCount tax code: explicit code wins; else match by rate.
    private fun taxCodeFor(l: DocLine, codes: List<TaxCodeInfo>): String = when {
        l.taxCode.isNotEmpty() -> l.taxCode
        // Rates match within 0.001 and the first match wins, so a rate of 6.0 picks a code at
        // 6.0005; with no match the line gets an empty code.
        l.taxRate > 0 -> codes.firstOrNull { abs(it.rate - l.taxRate) < 0.001 }?.code ?: ""
        else -> ""
    }

    // ===================== TaxEntityID lookup =====================

    /** AccNo → TaxEntityID, kept for ten minutes per entry. */
    private val taxEntities = ConcurrentHashMap<String, Pair<String, Long>>()

    /** The customer's TaxEntityID (empty when unset or when the lookup fails), cached per AccNo. */
    private fun taxEntityOf(customerCode: String): String {
        val key = customerCode.uppercase()
        // An entry younger than 600,000 ms is returned without a network call.
        taxEntities[key]?.let { (v, t) ->
            if (System.currentTimeMillis() - t < 10 * 60_000L) return v
        }
        // If the lookup throws, the result is empty and nothing is cached, so the next call
        // queries again. A debtor found without an ID is cached as empty.
        val v = runCatching {
            // Single quotes are doubled, so O'NEIL becomes O''NEIL inside the quoted filter value.
            val q = mapOf(
                "filter" to "AccNo eq '" + customerCode.replace("'", "''") + "'",
                "fields" to "AccNo,TaxEntityID",
                "pageSize" to "1",
            )
            rowsOf(gw.get("debtors", query = q)).firstOrNull()?.str("TaxEntityID").orEmpty()
        }.getOrNull() ?: return ""
        taxEntities[key] = v to System.currentTimeMillis()
        return v
    }

    /** Post with the customer's TaxEntityID when set; exactly one retry without
     *  it when the first rejection is a data error whose message is about
     *  consolidated/e-invoicing. Any other error surfaces as-is. */
    private suspend fun post(doc: SalesDoc, docTypeCode: String): SalesDoc {
        // Only cash sales and invoices carry a TaxEntityID.
        val isSales = doc.docType == DocType.CASH_SALE || doc.docType == DocType.INVOICE
        val taxEntityId = if (isSales) taxEntityOf(doc.customerCode) else ""
        return try {
            postWith(doc, docTypeCode, taxEntityId)
        } catch (e: ApiException) {
            // If no ID was sent, the error is rethrown because a retry would send the same
            // request.
            if (taxEntityId.isEmpty() || !e.isDataError()) throw e
            val about = e.message.orEmpty()
            if (!about.contains("Consolidated", true) && !about.contains("EInvoice", true) &&
                !about.contains("e-Invoice", true)) throw e
            // Retry without the TaxEntityID.
            postWith(doc, docTypeCode, "")
        }
    }

}
