/*
 * Serves sales data by combining remote gateway calls made through the client with master data
 * held in the local store. Item, tax code and serial-support lookups read the stored master data
 * directly and fall back to null, an empty list or false when that read fails. The cash customer
 * goes through master(), which syncs first if the cache has never been synced. Private helpers
 * fetch units with bounded parallelism and probe every doc type to collect refused rights.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.local.MasterData
import com.galvalia.kaidan.data.model.CreditCheck
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.TaxCodeInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class GatewaySalesRepository(
    private val client: ApiClient,
    private val store: LocalStore,
) : SalesRepository {

    private companion object

    // Looks up units for at most six items at a time; past the deadline items are kept as they are.
    private suspend fun withUnits(items: List<StockItem>, old: Map<String, StockItem>): List<StockItem> {
        // Items already in old are reused without a fetch. The deadline is checked when each
        // coroutine starts, not while it waits for a permit, so an item queued before the deadline
        // is still fetched.
        val deadline = System.currentTimeMillis() + 150000L
        val gate = Semaphore(6)
        return coroutineScope {
            // Using map and then awaitAll keeps the results in the same order as the input items.
            items.map { item ->
                async {
                    old[item.code]
                        ?: if (System.currentTimeMillis() > deadline) item
                        else gate.withPermit { fetchUnits(item) }
                }
            }.awaitAll()
        }
    }

    override suspend fun creditCheck(customerCode: String, type: DocType, amount: Double): Result<CreditCheck> {
        return io { creditCheckBlock(type, client, customerCode, amount) }
    }

    /**
     * The code match ignores case and the first match wins. A failure to read the store gives null
     * instead of an error.
     */
    override suspend fun itemByCode(code: String): StockItem? =
        runCatching { store.master().items.firstOrNull { it.code.equals(code, ignoreCase = true) } }.getOrNull()

    // Probes every doc type in parallel and collects the rights that are refused.
    private suspend fun deniedRights(): Set<String> = coroutineScope {
        // Only HTTP 403 counts as a denial.
        fun forbidden(e: Throwable): Boolean = e is ApiException && e.httpCode == 403

        val deferred = DocType.entries.map { t ->
            async {
                try {
                    probe(t)
                    emptyList<String>()
                } catch (e: Throwable) {
                    // Any other failure, such as a network error or a 500, leaves the type out, so
                    // that type counts as allowed.
                    if (forbidden(e)) listOf(t.name) else emptyList()
                }
            }
        }
        deferred.awaitAll().flatten().toSet()
    }

    /**
     * A syncedAt of zero marks a cache that has never been synced. In that case the sync runs and
     * the store is read again, so the fresh data is returned.
     */
    private suspend fun master(): MasterData = store.master().let { cached ->
        if (cached.syncedAt > 0L) cached
        else {
            doSyncMaster()
            store.master()
        }
    }

    override suspend fun searchCustomers(query: String): Result<List<Customer>> =
        io { searchCustomersBlock(query, client) }

    override suspend fun defaultCashCustomer(): Customer? =
        io { master().cashCustomer }.getOrNull()

    /**
     * This reads the store without syncing, so a failed read gives an empty list.
     */
    override suspend fun taxCodes(): List<TaxCodeInfo> = runCatching { store.master().taxCodes }.getOrElse { emptyList() }

    override suspend fun serialSupported(): Boolean = runCatching { store.master().serialSupported }.getOrDefault(false)
}
