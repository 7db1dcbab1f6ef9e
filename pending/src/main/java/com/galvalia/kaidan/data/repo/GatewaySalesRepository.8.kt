/*
 * Loads sales data for the app: location and agent lists come from the local store, while cash
 * sales and sales invoices are pulled page by page through the gateway client and mapped into
 * SaleRow records with their detail lines. salesData reads the two entities in a fixed order and
 * shares one output list and one running progress count across both. Private helpers map transfer
 * source types to gateway entities and sum the quantities that unsent local documents already take
 * from a source document.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.SaleLine
import com.galvalia.kaidan.data.model.SaleRow
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
) : SalesRepository {

    /**
     * Any failure while reading the stored master data gives an empty list instead of an error,
     * and agents below works the same way.
     */
    override suspend fun locations(): List<CodeName> =
        runCatching { store.master().locations }.getOrElse { emptyList() }

    override suspend fun agents(): List<CodeName> =
        runCatching { store.master().agents }.getOrElse { emptyList() }

    /** CS + IV docs dated on or after [from], fetched 500 per page.
     *  [progress] fires after each page with the rows read so far vs. the count reported
     *  on the first page of each entity. */
    override suspend fun salesData(
        from: LocalDate,
        progress: (done: Int, total: Int) -> Unit,
    ): Result<List<SaleRow>> = io {
        val out = mutableListOf<SaleRow>()
        var done = 0
        var total = 0
        // Cash sales are read in full before invoices begin, and each pair's prefix becomes the
        // type of every row built from that entity.
        for ((entity, prefix) in listOf("cashsales" to "CS", "salesinvoices" to "IV")) {
            var page = 1
            while (true) {
                val res = gw.get(
                    entity = entity,
                    params = mapOf(
                        "filter" to "DocDate ge '$from' and Cancelled eq 'F'",
                        "sort" to "DocDate",
                        "page" to "$page",
                        "pageSize" to "500",
                    ),
                )
                // The expected total grows only on the first page of each entity, and a missing
                // count adds zero, so done can end up larger than total.
                if (page == 1) total += (res as? JsonObject)?.num("count")?.toInt() ?: 0
                val rows = rowsOf(res)
                for (r in rows) {
                    // Skip docs whose DocStatus is D or V.
                    val status = r.str("DocStatus")
                    if (status.equals("D", true) || status.equals("V", true)) continue
                    out += SaleRow(
                        type = prefix,
                        docNo = r.str("DocNo"),
                        docDate = r.str("DocDate").take(10),
                        location = r.str("SalesLocation"),
                        agent = r.str("SalesAgent"),
                        finalTotal = r.num("FinalTotal", "NetTotal"),
                        lines = r.arr("Detail").map {
                            SaleLine(
                                sku = it.str("ItemCode"),
                                description = it.str("Description"),
                                uom = it.str("UOM"),
                                qty = it.num("Qty"),
                                subTotal = it.num("SubTotal"),
                            )
                        },
                    )
                }
                // This adds every row read, including rows skipped for status D or V, so done
                // counts rows fetched rather than rows kept.
                done += rows.size
                progress(done, total)
                // The loop stops on a short page or once page reaches totalPages, which defaults
                // to 1 when absent; for example, 1200 rows over three pages end when the third
                // page returns 200 rows.
                if (rows.size < 500 || page >= ((res as? JsonObject)?.num("totalPages")?.toInt() ?: 1)) break
                page++
            }
        }
        // Rows come back in entity order, cash sales first, and each entity is requested sorted by
        // DocDate.
        out
    }

    /** Gateway entity for a transfer source document type. */
    private fun xferEntity(type: String): String = when (type) {
        "SO" -> "salesorders"
        "DO" -> "deliveryorders"
        "QT" -> "quotations"
        else -> throw ApiException(tr("不支持的单据类型 $type", "Unsupported document type $type"))
    }

    /** Local pending or failed (not voided) lines already referencing [fromType]+[fromNo],
     *  keyed by source-line SEQ → summed qty. */
    private suspend fun localXferUse(fromType: String, fromNo: String): Map<Int, Double> =
        store.docs().docs
            .filter { (it.isPending || it.isFailed) && !it.voided }
            .flatMap { it.lines }
            .filter { it.fromType == fromType && it.fromNo == fromNo }
            .groupBy { it.fromSeq }
            .mapValues { (_, ls) -> ls.sumOf { it.qty } }

    private companion object
}
