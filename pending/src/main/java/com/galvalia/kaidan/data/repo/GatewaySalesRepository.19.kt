/*
 * Keeps sales documents in a local store, reconciles them with a remote backup, and turns loosely
 * shaped JSON rows into customers and stock items. syncDocs pushes what the store marks unsynced,
 * then pulls the backup and merges it into the same store, so the push must finish before the
 * merge. The mapping helpers look fields up case-insensitively and try several alternative key
 * names.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.DocBackup
import com.galvalia.kaidan.data.local.LocalDocs
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.StockItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class GatewaySalesRepository(
    private val settings: () -> Settings,
    private val tokenProvider: suspend () -> String?,
    private val onAuthError: suspend () -> Unit,
) : SalesRepository {

    private val store = LocalStore()
    private val syncer = Syncer(settings, tokenProvider, onAuthError)
    private val backup = DocBackup(settings, tokenProvider, onAuthError)

    /** Pushes the unsynced docs and the counters to the backup, then clears them from the unsynced list. */
    private suspend fun pushUnsynced(d: LocalDocs) {
        val delta = d.docs.filter { it.docNo in d.unsynced }
        backup.push(d.counters, delta)
        // Only the pushed numbers are removed, so numbers queued after the snapshot stay for the
        // next sync.
        store.updateDocs { cur -> cur.copy(unsynced = cur.unsynced - delta.map { x -> x.docNo }.toSet()) }
    }

    override suspend fun syncDocs(): Result<Int> = io {
        val local = store.docs()
        if (local.unsynced.isNotEmpty()) pushUnsynced(local)
        val remote = backup.pull()
        var added = 0
        store.updateDocs { d ->
            val known = d.docs.map { it.docNo }.toHashSet()
            // A remote doc whose number is any doc's old number is treated as renamed and not
            // re-added.
            val renamed = (d.docs + remote.docs).map { it.oldDocNo }.filter { it.isNotBlank() }.toHashSet()
            // When clearedBefore is set, the first ten characters of docDate are compared with it
            // as strings.
            val newOnServer = remote.docs.filter {
                it.docNo.isNotBlank() && it.docNo !in known && it.docNo !in renamed &&
                    (d.clearedBefore.isEmpty() || it.docDate.take(10) >= d.clearedBefore)
            }
            // Only appended docs are counted, and a remote doc already present locally never
            // replaces the local one.
            added = newOnServer.size
            // Counters merge by taking the max per key.
            val mergedCounters = (d.counters.keys + remote.counters.keys).associateWith { k ->
                maxOf(d.counters[k] ?: 0, remote.counters[k] ?: 0)
            }
            d.copy(counters = mergedCounters, docs = d.docs + newOnServer)
        }
        added
    }

    private fun toCustomer(o: JsonObject): Customer? {
        // Rows are dropped when IsActive is present and false, or when no code is found; a JSON
        // null IsActive keeps the row.
        if (o.has("IsActive") && !o.bool("IsActive")) return null
        val code = o.str("AccNo", "DebtorCode", "Code").ifEmpty { return null }
        val name = o.str("CompanyName", "Name", "DebtorName", "Desc2").ifEmpty { code }
        // Blank lines are skipped, so "A", "" and "B" join to "A, B".
        val address = listOf("Address1", "Address2", "Address3", "Address4")
            .map { o.str(it) }.filter { it.isNotBlank() }.joinToString(", ")
        return Customer(code, name, address, o.str("Phone1", "Phone", "Mobile"))
    }

    private fun toItem(o: JsonObject): StockItem? {
        if (o.has("IsActive") && !o.bool("IsActive")) return null
        val code = o.str("ItemCode", "Code").ifEmpty { return null }
        val uoms = o.arr("UOMs", "ItemUOMs", "UOM_List", "Uoms")
        val base = o.str("SalesUOM", "BaseUOM", "UOM")
        val uom = uoms.firstOrNull { it.str("UOM").equals(base, true) } ?: uoms.firstOrNull()
        // A non-positive Rate counts as missing, so the item rate wins, then the unit rate, then
        // 1.0.
        val factor = o.num("Rate").takeIf { it > 0 } ?: uom?.num("Rate")?.takeIf { it > 0 } ?: 1.0
        val price = o.num("Price", "StandardSellingPrice", "SellingPrice", "UnitPrice").takeIf { it > 0 }
            ?: uom?.num("Price", "StandardSellingPrice", "SellingPrice") ?: 0.0
        return StockItem(
            code = code,
            description = o.str("Description", "Desc", "ItemDescription").ifEmpty { code },
            uom = o.str("UOM").ifEmpty { base }.ifEmpty { uom?.str("UOM") ?: "" }.ifEmpty { "UNIT" },
            price = price,
            barcode = o.str("BarCode", "Barcode").ifEmpty { uom?.str("BarCode", "Barcode") ?: "" },
            taxCode = o.str("TaxCode"),
            hasSerial = o.bool("HasSerialNo"),
            stockControl = !o.has("StockControl") || o.bool("StockControl"),
            multiplier = factor,
            onHand = if (o.has("TotalBalQty")) o.num("TotalBalQty") / factor else null,
            group = o.str("ItemGroup"),
            rowVersion = o.str("LastModified"),
        )
    }

    /**
     * Non-object array elements are dropped, and anything other than an array or object gives an
     * empty list.
     */
    private fun rowsOf(e: JsonElement): List<JsonObject> = when (e) {
        is JsonArray -> e.mapNotNull { it as? JsonObject }
        is JsonObject -> e.arr("value", "items", "data", "rows")
        else -> emptyList()
    }

    // Looks the key up exactly first, then falls back to a case-insensitive scan of the entries.
    private fun JsonObject.field(key: String): JsonElement? =
        this[key] ?: entries.find { it.key.equals(key, ignoreCase = true) }?.value
    private fun JsonObject.has(key: String): Boolean = field(key).let { it != null && it !is JsonNull }
}
