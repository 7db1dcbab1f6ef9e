/*
 * Answers sales queries through the gateway, using the item list from master() for code lookups,
 * stock balances and outstanding sales-order quantities. Sales documents are read page by page
 * from the entity for their type and filtered by text. When a live balance or order query throws,
 * the figures stored on the items are used instead. The sales location is read from the supplied
 * function on each call.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.remote.GatewayClient
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/** Maps a Kaidan [DocType] to the gateway entity holding that document's header. */
internal fun DocType.toEntity(): String = when (this) {
    DocType.INVOICE -> "SalesInvoices"
    DocType.RETURN -> "Returns"
}

/**
 * [SalesRepository] backed by the API gateway behind [GatewayClient].
 */
class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val salesLocation: () -> String,
) : SalesRepository {

    private companion object

    override suspend fun clearOldDocs(days: Int): Result<Int> = io {
        0
    }

    /**
     * Adds up outstanding fulfilment quantity per item in the item's base unit, keyed by the
     * item's own code spelling.
     */
    private fun soOf(items: List<StockItem>): Map<String, Double> {
        val loc = salesLocation()
        // Keys are upper-cased so gateway codes match regardless of case; when two items share an
        // upper-cased code, the later one wins.
        val byCode = items.associateBy { it.code.uppercase() }
        val out = mutableMapOf<String, Double>()
        // Fulfilment lines over a wide date span; lines without a location, or any line
        // when no sales location is set, always count.
        val lines = (
            gw.service(
                "SalesOrderFulfillment",
                mapOf("fromDate" to "2000-01-01", "toDate" to LocalDate.now().plusYears(5).toString()),
            ) as? JsonObject
        )?.arr("lines", "Lines")
            .orEmpty()
            .filter { loc.isBlank() || it.str("Location").isEmpty() || it.str("Location").equals(loc, ignoreCase = true) }
        for (l in lines) {
            val code = l.str("ItemCode").uppercase()
            // Lines for items that are not in the item list are skipped.
            val it = byCode[code] ?: continue
            val qty = l.num("OutstandingQty")
            if (qty <= 0) continue
            // A UOM missing from uomRates falls back to the base rate, so its quantity is counted
            // unchanged.
            val rate = it.uomRates[l.str("UOM").uppercase()] ?: it.uomRate
            // Example: 3 outstanding in a UOM with rate 12, base uomRate 1, adds 36; the floor of
            // 1e-9 keeps a zero base rate from dividing by zero.
            out[it.code] = (out[it.code] ?: 0.0) + qty * rate / it.uomRate.coerceAtLeast(1e-9)
        }
        return out
    }

    override suspend fun soOutstanding(): Result<Map<String, Double>> = io {
        val items = master().items
        // Falls back to the on-SO figures cached in the master data when the live query fails.
        runCatching { soOf(items) }.getOrElse {
            items.filter { it.stockControl && it.onSo != null }
                .associate { it.code to it.onSo!! }
        }
    }

    override suspend fun stockBalances(): Result<Map<String, Double>> = io {
        val items = master().items
        // Falls back to the balances cached in the master data when the live query fails.
        runCatching { balancesOf(items) }.getOrElse {
            items.filter { it.stockControl && it.balance != null }
                .associate { it.code to it.balance!! }
        }
    }

    override suspend fun findItemByCode(code: String): Result<StockItem> = io {
        // first throws when no item matches the code, compared case-insensitively.
        master().items.first { it.code.equals(code, ignoreCase = true) }
    }

    /** Reads every row of [entity], at most 20 pages of 500 rows. */
    private fun loadAll(entity: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        // Stops after 20 pages, so at most 10,000 rows are read.
        for (page in 1..20) {
            val res = gw.get(entity, params = mapOf("page" to page.toString(), "pageSize" to "500"))
            val rows = rowsOf(res)
            out += rows
            // A missing totalPages counts as 1, which ends the loop after the first page. With
            // 1,200 rows and totalPages 3, pages 1 and 2 are full and page 3 returns 200 rows,
            // which ends the loop.
            val totalPages = (res as? JsonObject)?.num("totalPages")?.toInt() ?: 1
            if (rows.size < 500 || page >= totalPages) break
        }
        return out
    }

    override suspend fun listDocs(type: DocType, query: String): Result<List<SalesDoc>> = io {
        val q = query.trim()
        // The query is matched against each row's whole JSON text, so it can hit any field value
        // or key name. A blank query keeps every row.
        loadAll(type.toEntity())
            .filter { q.isEmpty() || it.toString().contains(q, ignoreCase = true) }
            .map { docOf(it, type) }
    }

}
