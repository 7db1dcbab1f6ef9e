/*
 * Gathers a customer's unpaid invoices and debit notes from the gateway, lists the report
 * templates for a document type, and hands receipt, e-invoice and PDF work to separate action
 * functions. Each public operation runs its work inside io, which returns it as a Result.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.KnockOff
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.remote.GatewayClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// This file shows part of the class: its outstanding-document query, receipt and
// e-invoice operations, and report lookups. Members used here, declared elsewhere in the class:
// fun rowsOf(e: JsonElement): List<JsonObject>
// fun JsonObject.str(vararg keys: String): String
// fun JsonObject.num(vararg keys: String): Double
// suspend fun <T> io(block: suspend () -> T): Result<T>
class GatewaySalesRepository(private val gw: GatewayClient) : SalesRepository {

    override suspend fun outstandingDocs(customerCode: String): Result<List<KnockOff>> = io {
        val out = ArrayList<KnockOff>()
        // Both entities go into one list, with invoices tagged RI and debit notes RD.
        for ((entity, type) in listOf("arinvoices" to "RI", "ardebitnotes" to "RD")) {
            var page = 1
            while (true) {
                // Single quotes in the customer code are doubled so it stays a single quoted
                // literal in the filter, for example O'Neil becomes O''Neil.
                val res = gw.get(
                    entity,
                    params = mapOf(
                        "filter" to "DebtorCode eq '${customerCode.replace("'", "''")}' and " +
                            "Outstanding gt 0 and Cancelled eq 'F'",
                        "fields" to "DocKey,DocNo,DocDate,NetTotal,Outstanding",
                        "sort" to "DocDate",
                        "page" to page.toString(),
                        "pageSize" to "500",
                    ),
                )
                val rows = rowsOf(res)
                rows.forEach {
                    // The date is cut to its first 10 characters, so a value like
                    // 2024-03-05T10:00:00 becomes 2024-03-05 and sorts by day.
                    out.add(KnockOff(type, it.str("DocNo"), it.str("DocDate").take(10),
                        it.num("NetTotal"), it.num("Outstanding")))
                }
                val totalPages = (res as? JsonObject)?.num("totalPages")?.toInt() ?: 1
                // Paging stops on a short page or once page reaches totalPages; a missing
                // totalPages counts as 1, so a full 500-row page without it still ends the loop.
                if (rows.size < 500 || page >= totalPages) break
                page++
            }
        }
        // Rows with a blank document number or nothing owing are dropped, then ordered by date
        // and, within a date, by number.
        out.filter { it.docNo.isNotBlank() && it.outstanding > 0.0 }
            .sortedWith(compareBy({ it.docDate }, { it.docNo }))
    }

    override suspend fun createReceipt(doc: SalesDoc): Result<SalesDoc> = io {
        createReceiptAction(doc, gw)
    }

    override suspend fun refreshEInvoice(doc: SalesDoc): Result<SalesDoc> = io {
        refreshEInvoiceAction(doc, gw)
    }

    /**
     * Names containing Listing or Audit Trail, in any letter case, are not offered as document
     * templates.
     */
    private fun isDocumentTemplate(name: String): Boolean =
        !name.contains("Listing", ignoreCase = true) &&
            !name.contains("Audit Trail", ignoreCase = true)

    private fun reportOf(type: DocType) = when (type) {
        DocType.CASH_SALE -> "Sales/CashSale"
        DocType.INVOICE -> "Sales/SalesInvoice"
        DocType.SALES_ORDER -> "Sales/SalesOrder"
        DocType.RECEIPT -> "AR/ARReceipt"
    }

    override suspend fun reportTemplates(type: DocType): Result<List<String>> = io {
        // A reply that is not an object becomes an empty object, which yields an empty template
        // list.
        val info = gw.reportInfo(reportOf(type)) as? JsonObject ?: JsonObject(emptyMap())
        (info["templates"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .sortedByDescending { it.num("isDefault", "IsDefault") }
            .mapNotNull { t -> t.str("name", "Name").takeIf { n -> n.isNotBlank() } }
            .filter(::isDocumentTemplate)
    }

    override suspend fun reportPdf(doc: SalesDoc, template: String): Result<ByteArray> = io {
        reportPdfAction(doc, template, gw)
    }
}
