/*
 * Implements the sales repository over a remote gateway client and a local store. Payment methods
 * and item photos come from local data, while serial numbers and stock balances are read from the
 * gateway. Balances are summed per item code for the current sales location and converted into
 * each item's unit. Local documents are counted, and those old enough to remove are identified,
 * for cleanup.
 */
package com.galvalia.kaidan.data.repo

import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import com.galvalia.kaidan.data.local.ItemImages
import com.galvalia.kaidan.data.local.LocalDocs
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.remote.GatewayClient
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val salesLocation: () -> String,
) : SalesRepository {

    private companion object

    /**
     * Any failure reading master data yields an empty list rather than an error.
     */
    override suspend fun payMethods(): List<PayMethod> =
        runCatching { store.master().payMethods }.getOrDefault(emptyList())

    override suspend fun availableSerials(itemCode: String): Result<List<String>> = io {
        val out = mutableListOf<String>()
        var page = 1
        // At most 10 pages of 500 are read, so no more than 5000 serials are returned.
        while (page <= 10) {
            val res = gw.get(
                "serialnumbers", query = mapOf(
                    "filter" to "ItemCode eq '${itemCode.replace("'", "''")}' and Qty eq 1",
                    "sort" to "SerialNumber", "fields" to "SerialNumber",
                    "page" to "$page", "pageSize" to "500",
                )
            )
            val rows = rowsOf(res)
            out.addAll(rows.map { str(it, "SerialNumber") }.filter { it.isNotEmpty() })
            // A page shorter than 500 rows is taken as the last one.
            if (rows.size < 500) break
            page++
        }
        out
    }

    override suspend fun searchItems(query: String): Result<List<StockItem>> = io {
        searchItemsLookup(query, this)
    }

    private fun balancesOf(items: List<StockItem>): Map<String, Double> {
        val loc = salesLocation()
        val base = mutableMapOf<String, Double>()
        for (r in rowsOf(gw.service("StockBalance"))) {
            // A blank location keeps rows from every location, and a location match ignores case.
            if (!loc.isBlank() && !str(r, "Location").equals(loc, true)) continue
            val code = str(r, "ItemCode").uppercase()
            if (code.isEmpty()) continue
            // Without SmallestBalQty, Balance is scaled by Rate, and a non-positive rate counts as
            // 1; for example, Balance 3 at Rate 12 adds 36.
            val small = if (has(r, "SmallestBalQty")) num(r, "SmallestBalQty")
            else num(r, "Balance") * (num(r, "Rate").takeIf { it > 0 } ?: 1.0)
            base[code] = (base[code] ?: 0.0) + small
        }
        // Only stock-controlled items get an entry, and codes with no rows get 0.0. uomRate is
        // floored at 1e-9 to avoid dividing by zero, so 36 at uomRate 12 gives 3.0.
        return items.filter { it.stockControl }.associate {
            it.code to (base[it.code.uppercase()] ?: 0.0) / it.uomRate.coerceAtLeast(1e-9)
        }
    }

    /** Image field: base64 string, or byte-array JSON re-encoded as base64 */
    private fun imageData(o: JsonObject): String? = when (val e = field(o, "Image")) {
        is JsonPrimitive -> e.contentOrNull?.takeIf { it.length > 20 }
        is JsonArray -> runCatching {
            // Each element is read as an integer and truncated to a byte, and any non-numeric
            // element makes the result null.
            Base64.encodeToString(e.map { (it as JsonPrimitive).content.toInt().toByte() }.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()?.takeIf { it.length > 20 }
        else -> null
    }

    override fun itemPhoto(code: String): ImageBitmap? = ItemImages.load(store.imageDir, code)

    // ─ Old-data cleanup ─

    /** Removable = dated before the cutoff, uploaded, not an AC draft and with no receipt pending. */
    private fun removable(d: LocalDocs, days: Int): List<SalesDoc> {
        // Both values are yyyy-MM-dd strings, so text comparison follows date order, and a
        // document dated on the cutoff day is kept.
        val cutoff = LocalDate.now().minusDays(days.toLong()).toString()
        return d.docs.filter { it.docDate.take(10) < cutoff && it.isUploaded && !it.isAcDraft && !it.receiptPending }
    }

    /**
     * Counts every local document, not just removable ones.
     */
    override suspend fun localDocCount() = store.docs().docs.size

    override suspend fun oldDocCount(days: Int) = removable(store.docs(), days).size
}
