/*
 * Adds unit-of-measure lists to stock items, each in its own IO coroutine, with a shared semaphore
 * limiting concurrent gateway fetches. Only items whose cached units are missing or stale reach
 * fetchUoms, which turns the gateway response into ItemUom rows. defaultUom builds one fallback
 * unit from the item's own fields. awaitAll returns results in the same order as the input list.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.ItemUom
import com.galvalia.kaidan.data.model.StockItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject

/**
 * Enriches items with their units / pack prices from `stockitems/{code}`. Skips items whose cached
 * record already has units and whose modified stamp is unchanged (or blank). Once the deadline has
 * passed, the cached units are kept. A data error yields a single default UOM.
 */
internal suspend fun GatewaySalesRepository.withUnits(
    items: List<StockItem>,
    old: Map<String, StockItem>,
    gate: Semaphore,
    deadline: Long,
): List<StockItem> = coroutineScope {
    items.map { item ->
        async(Dispatchers.IO) {
            // The lookup uses the upper-cased code, so the old map must be keyed the same way.
            val previous = old[item.code.uppercase()]
            val cached = previous?.uoms.orEmpty()
            // For example, two cached units and a blank item.modified are reused without a fetch,
            // while an empty cache always leads to a fetch.
            val unchanged = cached.isNotEmpty() &&
                (item.modified.isEmpty() || previous?.modified == item.modified)
            val uoms = if (unchanged) {
                cached
            } else {
                gate.withPermit {
                    // The deadline is checked only after the permit is taken, so items that waited
                    // past it keep their cached units.
                    if (System.currentTimeMillis() > deadline) {
                        cached
                    } else {
                        // Failures other than data errors fall back to the cached units, which may
                        // be empty.
                        runCatching { fetchUoms(item) }.getOrElse { e ->
                            if (e is ApiException && e.isDataError()) listOf(
                                defaultUom(
                                    item
                                )
                            ) else cached
                        }
                    }
                }
            }
            // New rates are merged into uomRates under upper-cased unit names and replace any
            // existing entry with the same name.
            if (uoms.isEmpty()) item else item.copy(
                uoms = uoms,
                uomRates = item.uomRates + uoms.associate { it.uom.uppercase() to it.rate })
        }
    }.awaitAll()
}

private fun GatewaySalesRepository.fetchUoms(item: StockItem): List<ItemUom> {
    val response = gw.get("stockitems", item.code) as? JsonObject
    // The unit table may sit under "data" or directly on the response.
    val root = response?.let { it.obj("data") ?: it }
    val table = root?.arr("ItemUomTable", "ItemUOMs", "UOMs")
    return table.orEmpty().mapNotNull { row ->
        val uom = row.str("UOM").ifEmpty { null } ?: return@mapNotNull null
        // A rate of zero or below becomes 1.0.
        ItemUom(uom, row.num("Rate").takeIf { it > 0 } ?: 1.0, row.num("Price"), row.str("BarCode"))
    }.ifEmpty { listOf(defaultUom(item)) }
}

private fun defaultUom(item: StockItem) = ItemUom(item.uom, item.uomRate, item.price, item.barcode)
