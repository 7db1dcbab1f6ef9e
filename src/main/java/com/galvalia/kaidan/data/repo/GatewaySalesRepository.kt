/*
 * Implements the sales repository on top of a gateway client, with a local store and a document
 * backup alongside it. Login maps the gateway's tokens into a login response, while logout stays
 * local. Master-data sync goes through doSyncMaster inside io. Document numbers combine a prefix,
 * a series and a padded sequence. The repository holds mutable state in an aging cache, a
 * tax-entity map, locks and a pending listener.
 */
package com.galvalia.kaidan.data.repo

import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import com.galvalia.kaidan.data.local.DocBackup
import com.galvalia.kaidan.data.local.ItemImages
import com.galvalia.kaidan.data.local.LocalDocs
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.local.MasterData
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.CreditCheck
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.ItemUom
import com.galvalia.kaidan.data.model.KnockOff
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.SaleLine
import com.galvalia.kaidan.data.model.SaleRow
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.TaxCodeInfo
import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.data.model.totals
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 销售单仓库 (sales documents on the gateway).
 * The behaviour lambdas default to series-first numbering, non-draft invoices, an empty location,
 * an empty agent code and multi-UOM turned off.
 */
class GatewaySalesRepository(
    private val gw: GatewayClient,
    private val store: LocalStore,
    private val backup: DocBackup,
    /** Supplies the series part of document numbers. */
    private val series: suspend () -> String,   // 取当前单号序列段（为空时沿用原单号中的序列段）
    /** Whether a prefix's numbering puts the running number before the series. */
    private val numberFirst: (String) -> Boolean = { false },
    /** Whether invoices are saved as drafts. */
    private val invoiceDraft: () -> Boolean = { false },
    /** The salesperson's location. */
    private val salesLocation: () -> String = { "" },
    /** Resolves the agent code for a given key. */
    private val agentOf: (String) -> String = { "" },
    /** Whether the multi-UOM feature is on. */
    private val multiUom: () -> Boolean = { false },
) : SalesRepository {

    /** Cached aging figures per key, paired with the stamp they were loaded at. */
    // @Volatile makes the null written by createDoc visible to threads that read the cache later;
    // createDoc only ever clears it.
    @Volatile
    private var agingCache: Pair<Long, Map<String, Pair<Double, Double>>>? = null

    // Callers get the same LocalStore instance that was passed to the constructor.
    override val localStore: LocalStore
        get() = store

    /** Gateway entity set for a document type. */
    private fun entityOf(type: DocType) = when (type) {
        DocType.CASH_SALE -> "cashsales"
        DocType.INVOICE -> "salesinvoices"
        DocType.SALES_ORDER -> "salesorders"
        DocType.RECEIPT -> "arreceipts"
    }

    // region auth
    /** Logs in at the gateway; the user name is upper-cased for the session. */
    override suspend fun login(username: String, password: String): Result<LoginResponse> =
        io {
            // The gateway receives the user name exactly as typed, and only the built response
            // upper-cases it.
            val t = gw.login(username, password)
            // The upper-cased name fills two fields of the response, and the refresh token and
            // expiry come straight from the gateway result.
            LoginResponse(
                t.accessToken,
                username.uppercase(),
                username.uppercase(),
                t.refreshToken,
                t.expiresIn,
            )
        }

    /** Logout needs no gateway call. */
    override suspend fun logout(): Result<Unit> = Result.success(Unit)
    // endregion

    /** Pending-documents listener; a no-op until one is set. */
    var onPending: () -> Unit = {}

    /**
     * Serializes document creation. Also held across the whole read, void and replace sequence in
     * voidDoc, so two concurrent voids cannot both read the same unvoided local copy.
     */
    private val createLock = Mutex()

    /** Builds a document number; the five-digit sequence goes before or after the series per prefix. */
    private fun makeDocNo(prefix: String, series: String, seq: Int): String {
        // padStart only widens, so 42 becomes "00042" while 123456 keeps all six digits.
        val n = seq.toString().padStart(5, '0')
        // With prefix "OR", series "A" and seq 42, the result is "OR-00042-A" when numberFirst is
        // true and "OR-A-00042" otherwise.
        return if (numberFirst(prefix)) "$prefix-$n-$series" else "$prefix-$series-$n"
    }

    // ---- Master-data sync ----

    override suspend fun syncMasterData(): Result<String> = io { doSyncMaster() }

    private companion object {
        const val RECEIPT_PREFIX = "OR"
    }


    /*
     * Pulls sales master data from the gateway and saves it locally as one MasterData snapshot.
     * doSyncMaster first loads debtors and stock items and folds the stock rows into one item per SKU,
     * with unit rates and images. It then may add units and switch to the sales unit, and attaches
     * stock balances and SO quantities. Next it fetches tax codes, payment methods, locations and
     * agents, and each of these falls back to the snapshot already in store.master() if its call
     * fails. It then saves the new snapshot and returns a two-language summary.
     */
    // 串行化主资料同步：后一次等前一次写完再跑。
    private val syncLock = Mutex()
    /**
     * The whole body runs inside syncLock, so the fallbacks read by store.master() are always the
     * snapshot of the last sync that finished. Debtor and stock loading are not wrapped in
     * runCatching, so if loadAll throws, the exception leaves the lock and nothing is saved.
     */
    private suspend fun doSyncMaster(): String = syncLock.withLock {
        val debtorRows = loadAll("debtors")
        val debtors = debtorRows.mapNotNull { toCustomer(it) }
        // 散客账户 = 标记 IsCashSaleDebtor 的客户。
        val cash = debtorRows.firstOrNull { it.bool("IsCashSaleDebtor") }?.let { toCustomer(it) }

        // stockitems 每个 SKU 每单位一行；按 SKU 分组，汇总各行的 UOM↔Rate 与默认售卖单位。
        val itemRows = loadAll("stockitems")

        // itemCode→默认售卖 UOM；code 统一转大写后匹配。
        val salesUoms = itemRows.associate { it.str("ItemCode", "Code").uppercase() to it.str("SalesUOM") }

        // Example: rows for ABC with UOM PCS and Rate 1, and BOX with Rate 12, plus SalesUOM BOX.
        // The BOX row becomes the master and uomRates becomes {PCS=1.0, BOX=12.0}. A zero or
        // negative Rate counts as 1.0, and if a UOM appears twice, toMap keeps the last one.
        val items = itemRows.groupBy { it.str("ItemCode", "Code").uppercase() }
            .mapNotNull { (_, rows) ->
                val master = rows.firstOrNull { it.str("UOM").equals(it.str("SalesUOM"), true) }
                    ?: rows.first()
                toItem(master)?.copy(
                    uomRates = rows.mapNotNull { r ->
                        r.str("UOM").takeIf { it.isNotEmpty() }
                            ?.let { it.uppercase() to (r.num("Rate").takeIf { x -> x > 0 } ?: 1.0) }
                    }.toMap(),
                )?.let { item ->
                    // 行里带图则保存到本地图片目录；保存失败视为无图。
                    val imageBase64 = rows.firstNotNullOfOrNull { imageData(it) }
                    // Any exception from saving the image becomes false, so image is true only
                    // when the save returned true.
                    val saved = runCatching { ItemImages.save(store.imageDir, item.code, imageBase64) }
                        .getOrDefault(false)
                    item.copy(image = saved)
                }
            }
            .distinctBy { it.code }
            // 开启多单位时，按本地已有主资料补全各 SKU 的单位（见 withUnits）。
            .let { list -> if (multiUom()) list.withUnits(store.master().items.associateBy { it.code.uppercase() }) else list }
            // 默认售卖单位存在于该 SKU 的单位里时，切换到该单位。
            .map { i ->
                val su = salesUoms[i.code.uppercase()].orEmpty()
                // salesUoms comes from associate, so for a SKU with several rows the last row's
                // SalesUOM wins. The switch happens only if that unit is non-empty, differs from
                // the current unit and exists in uoms. In the balance and SO steps that follow, a
                // stock-controlled SKU missing from the result gets 0.0.
                if (su.isNotEmpty() && !su.equals(i.uom, true) && i.uoms.any { u -> u.uom.equals(su, true) }) i.inUnit(su) else i
            }
            // 受库存管控的 SKU 补上实时结余；查询失败保留原值。
            .let { list -> runCatching { balancesOf(list) }.getOrNull()
                ?.let { bal -> list.map { if (it.stockControl) it.copy(balance = bal[it.code] ?: 0.0) else it } }
                ?: list }
            // 同样补上销售订单 (SO) 数量；查询失败保留原值。
            .let { list -> runCatching { soOf(list) }.getOrNull()
                ?.let { so -> list.map { if (it.stockControl) it.copy(onSo = so[it.code] ?: 0.0) else it } }
                ?: list }

        // 税码/付款方式/库位/销售代表各自独立请求；某一端点失败时回退到本地已有主资料。
        val taxCodes = runCatching {
            // This is one request with pageSize 500, and rows that have no IsActive field are
            // kept.
            rowsOf(gw.get("taxcodes", query = mapOf("pageSize" to "500")))
                .filter { !it.has("IsActive") || it.bool("IsActive") }
                // 只保留 SupplyPurchase 为空或 S 的税码
                .filter { it.str("SupplyPurchase").let { sp -> sp.isEmpty() || sp.equals("S", true) } }
                .map { TaxCodeInfo(it.str("TaxCode"), it.str("Description"), it.num("TaxRate"), it.bool("Inclusive")) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().taxCodes)

        // 探测 serialnumbers 端点是否可用。
        val serialSupported = runCatching {
            // Any response counts as available, and an exception gives false. The flag is stored
            // in MasterData.
            gw.get("serialnumbers", query = mapOf("pageSize" to "1")); true
        }.getOrDefault(false)

        val payMethods = runCatching {
            rowsOf(gw.get("paymentmethods", query = mapOf("pageSize" to "200")))
                .filter { !it.has("IsActive") || it.bool("IsActive") }
                .map {
                    // isCash is true only when JournalType equals CASH, ignoring case.
                    PayMethod(
                        code = it.str("PaymentMethod"),
                        type = it.str("PaymentType", "PaymentBy"),
                        isCash = it.str("JournalType").equals("CASH", ignoreCase = true),
                        acceptRef = it.bool("AcceptChequeNo"),
                    )
                }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().payMethods)

        val stockLocations = runCatching {
            rowsOf(gw.get("stocklocations", query = mapOf("pageSize" to "500")))
                .filter { !it.has("IsActive") || it.bool("IsActive") }
                .map { CodeName(it.str("Location"), it.str("Description")) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().locations)

        val salesAgents = runCatching {
            rowsOf(gw.get("salesagents", query = mapOf("pageSize" to "500")))
                .filter { !it.has("IsActive") || it.bool("IsActive") }
                .map { CodeName(it.str("SalesAgent"), it.str("Description").trim()) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().agents)

        // The timestamp records when this sync finished building data, and the arguments are
        // positional, so their order must match MasterData's constructor.
        val master = MasterData(System.currentTimeMillis(), debtors, items, cash, taxCodes,
            serialSupported, payMethods, stockLocations, salesAgents, deniedRights())
        // The snapshot is saved before the message is built, so later syncs waiting on syncLock
        // fall back to this data.
        store.saveMaster(master)
        // The counts are taken after grouping and distinctBy, so they count SKUs, not stock rows.
        tr("已同步 ${debtors.size} 个客户、${items.size} 个商品", "Synced ${debtors.size} customers and ${items.size} items")
    }


    /*
     * Serves sales data by combining remote gateway calls made through the client with master data
     * held in the local store. Item, tax code and serial-support lookups read the stored master data
     * directly and fall back to null, an empty list or false when that read fails. The cash customer
     * goes through master(), which syncs first if the cache has never been synced. Private helpers
     * fetch units with bounded parallelism and probe every doc type to collect refused rights.
     */

    // Looks up units for at most six items at a time; past the deadline items keep their cached units.
    private suspend fun List<StockItem>.withUnits(old: Map<String, StockItem>): List<StockItem> {
        val items = this
        // Items whose cached units are still current are reused without a fetch (see fetchUnits).
        val deadline = System.currentTimeMillis() + 150000L
        val gate = Semaphore(6)
        return coroutineScope {
            // Using map and then awaitAll keeps the results in the same order as the input items.
            items.map { item ->
                async(Dispatchers.IO) {
                    // The lookup uses the upper-cased code, so the old map must be keyed the same way.
                    fetchUnits(item, old[item.code.uppercase()], gate, deadline)
                }
            }.awaitAll()
        }
    }

    /*
     * Enriches an item with its units / pack prices from `stockitems/{code}`. Skips items whose cached
     * record already has units and whose modified stamp is unchanged (or blank). Once the deadline has
     * passed, the cached units are kept. A data error yields a single default UOM.
     */
    private suspend fun fetchUnits(item: StockItem, previous: StockItem?, gate: Semaphore, deadline: Long): StockItem {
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
            return if (uoms.isEmpty()) item else item.copy(
                uoms = uoms,
                uomRates = item.uomRates + uoms.associate { it.uom.uppercase() to it.rate })
    }

    private fun fetchUoms(item: StockItem): List<ItemUom> {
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

    override suspend fun creditCheck(customerCode: String, type: DocType, amount: Double): Result<CreditCheck> {
        return io { creditCheckBlock(type, gw, customerCode, amount) }
    }

    /*
     * Builds a credit check for one customer and one document amount. It combines three sources: the
     * customer's limits and block fields read from debtors, balance and overdue taken from an aging
     * table cached on the repository, and the total of this device's unsynced invoices.
     */
    private suspend fun creditCheckBlock(type: DocType, gw: GatewayClient, customerCode: String, amount: Double): CreditCheck {
        // 读客户信用 + 销售单据阻断字段
        val p = when (type) { DocType.SALES_ORDER -> "SO"; DocType.CASH_SALE -> "CS"; else -> "IV" }
        // Single quotes are doubled, so a code like O'K becomes O''K inside the filter. If no
        // debtor row comes back, an ApiException is thrown.
        val d = rowsOf(gw.get("debtors", query = mapOf(
            "filter" to "AccNo eq '${customerCode.replace("'", "''")}'",
            "fields" to "AccNo,CreditLimit,OverdueLimit,${p}BlockStatus,${p}BlockMessage",
            "pageSize" to "1"))).firstOrNull()
            ?: throw ApiException(tr("找不到客户 $customerCode", "Customer $customerCode not found"))
        // 逾期/余额优先用 60 秒内的缓存
        val now = System.currentTimeMillis()
        // The aging map is shared through agingCache and reused while it is under 60000
        // ms old. Otherwise the whole DebtorAging table is fetched again and stored, keyed by
        // upper-cased AccNo.
        val aging = agingCache?.takeIf { now - it.first < 60_000 }?.second
            ?: ((gw.service("DebtorAging") as? JsonObject)?.arr("rows") ?: emptyList())
                .associate { it.str("AccNo").uppercase() to (it.num("Balance") to it.num("TotalOverDue")) }
                .also { agingCache = now to it }
        // A customer missing from the aging table counts as 0.0 balance and 0.0 overdue.
        val (balance, overdue) = aging[customerCode.uppercase()] ?: (0.0 to 0.0)
        // 本机未同步的发票
        val pending = store.docs().docs
            .filter { it.isPending || it.isFailed }.filterNot { it.voided }
            .filter { it.customerCode.equals(customerCode, true) && it.docType == DocType.INVOICE }
            .sumOf { it.total }
        return CreditCheck(
            limit = d.num("CreditLimit"), overdueLimit = d.num("OverdueLimit"),
            balance = balance, overdue = overdue, pending = pending,
            amount = amount, action = d.num("${p}BlockStatus").toInt(),
            message = d.str("${p}BlockMessage"))
    }

    /**
     * The code match ignores case and the first match wins. A failure to read the store gives null
     * instead of an error.
     */
    override suspend fun itemByCode(code: String): StockItem? =
        runCatching { store.master().items.firstOrNull { it.code.equals(code, ignoreCase = true) } }.getOrNull()

    // Probes every doc type in parallel and collects the rights that are refused.
    private suspend fun deniedRights(): Set<String> = coroutineScope {
        val deferred = DocType.entries.map { t ->
            async(Dispatchers.IO) { probe(t) }
        }
        deferred.awaitAll().flatten().toSet()
    }

    // Only HTTP 403 counts as a denial.
    private fun Throwable.isForbidden(): Boolean = this is ApiException && httpCode == 403

    /*
     * Probes the view and create rights for one document type. It sends a one-row GET and an empty
     * POST to the type's entity, then reports each call that fails as forbidden as "apiCode:view" or
     * "apiCode:new". Any other failure, such as a network error or a 500, leaves the right out, so
     * it counts as allowed.
     */
    private fun probe(t: DocType): List<String> {
        val e = entityOf(t)
        val denied = mutableListOf<String>()
        runCatching { gw.get(e, query = mapOf("pageSize" to "1")) }
            .onFailure { if (it.isForbidden()) denied += "${t.apiCode}:view" }
        // The POST body is an empty object, so only the permission outcome matters here. Failures
        // that are not forbidden add nothing to the list.
        runCatching { gw.post(e, JsonObject(emptyMap())) }
            .onFailure { if (it.isForbidden()) denied += "${t.apiCode}:new" }
        return denied
    }

    /** Whether [right] ("new", "view") on [type] was not refused at the last master-data sync. */
    override fun can(type: DocType, right: String): Boolean = "${type.apiCode}:$right" !in store.denied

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
        io { searchCustomersBlock(query) }

    /** Master customers matching the trimmed query over code and name (case-insensitive) and phone; a
     *  blank query matches everyone, capped at 200. */
    private suspend fun searchCustomersBlock(query: String): List<Customer> {
        val q = query.trim()
        return master().customers.filter {
            q.isEmpty() || it.code.contains(q, true) || it.name.contains(q, true) || it.phone.contains(q)
        }.take(200)
    }

    override suspend fun defaultCashCustomer(): Customer? =
        io { master().cashCustomer }.getOrNull()

    /**
     * This reads the store without syncing, so a failed read gives an empty list.
     */
    override suspend fun taxCodes(): List<TaxCodeInfo> = runCatching { store.master().taxCodes }.getOrElse { emptyList() }

    override suspend fun serialSupported(): Boolean = runCatching { store.master().serialSupported }.getOrDefault(false)

    /*
     * Implements the sales repository over a remote gateway client and a local store. Payment methods
     * and item photos come from local data, while serial numbers and stock balances are read from the
     * gateway. Balances are summed per item code for the current sales location and converted into
     * each item's unit. Local documents are counted, and those old enough to remove are identified,
     * for cleanup.
     */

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
            out.addAll(rows.map { it.str("SerialNumber") }.filter { it.isNotEmpty() })
            // A page shorter than 500 rows is taken as the last one.
            if (rows.size < 500) break
            page++
        }
        out
    }

    override suspend fun searchItems(query: String): Result<List<StockItem>> = io {
        searchItemsLookup(query)
    }

    /** Master items matching the trimmed query, case-insensitive on code and description; a blank
     *  query matches all, capped at 1000. */
    private suspend fun searchItemsLookup(query: String): List<StockItem> {
        val q = query.trim()
        // Unit-of-measure barcodes are searched only when multiUom() is true, and empty barcodes never
        // match.
        return master().items.filter { i ->
            q.isEmpty() || i.code.contains(q, true) || i.description.contains(q, true) ||
                (i.barcode.isNotEmpty() && i.barcode.contains(q)) ||
                (multiUom() && i.uoms.any { u -> u.barcode.isNotEmpty() && u.barcode.contains(q) })
        }.take(1000)
    }

    private fun balancesOf(items: List<StockItem>): Map<String, Double> {
        val loc = salesLocation()
        val base = mutableMapOf<String, Double>()
        for (r in rowsOf(gw.service("StockBalance"))) {
            // A blank location keeps rows from every location, and a location match ignores case.
            if (!loc.isBlank() && !r.str("Location").equals(loc, true)) continue
            val code = r.str("ItemCode").uppercase()
            if (code.isEmpty()) continue
            // Without SmallestBalQty, Balance is scaled by Rate, and a non-positive rate counts as
            // 1; for example, Balance 3 at Rate 12 adds 36.
            val small = if (r.has("SmallestBalQty")) r.num("SmallestBalQty")
            else r.num("Balance") * (r.num("Rate").takeIf { it > 0 } ?: 1.0)
            base[code] = (base[code] ?: 0.0) + small
        }
        // Only stock-controlled items get an entry, and codes with no rows get 0.0. uomRate is
        // floored at 1e-9 to avoid dividing by zero, so 36 at uomRate 12 gives 3.0.
        return items.filter { it.stockControl }.associate {
            it.code to (base[it.code.uppercase()] ?: 0.0) / it.uomRate.coerceAtLeast(1e-9)
        }
    }

    /** Image field: base64 string, or byte-array JSON re-encoded as base64 */
    private fun imageData(o: JsonObject): String? = when (val e = o.field("Image")) {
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

    /*
     * Answers sales queries through the gateway, using the item list from master() for code lookups,
     * stock balances and outstanding sales-order quantities. Sales documents are listed from the
     * local store and filtered by text. When a live balance or order query throws,
     * the figures stored on the items are used instead. The sales location is read from the supplied
     * function on each call.
     */

    /**
     * Delete local documents older than [days] days. Only documents selected by
     * [removable] are removed, and their numbers are also dropped from the unsynced list.
     * clearedBefore advances to the cutoff date, never moving backwards.
     * Returns the number of documents removed.
     */
    override suspend fun clearOldDocs(days: Int): Result<Int> = io {
        // ISO-8601 date string, so maxOf compares lexicographically in date order; e.g. days=30 on
        // 2024-03-31 gives "2024-03-01".
        val cutoff = LocalDate.now().minusDays(days.toLong()).toString()
        var removed = 0
        store.updateDocs { d ->
            val gone = removable(d, days).mapTo(HashSet()) { it.docNo }
            // Set inside the update block; if updateDocs retries the block, the last run's count wins.
            removed = gone.size
            d.copy(
                docs = d.docs.filterNot { it.docNo in gone },
                unsynced = d.unsynced - gone,
                clearedBefore = maxOf(d.clearedBefore, cutoff),
            )
        }
        removed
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

    /** Resolves a scanned or typed code: the cached master items first, then a single remote
     *  stockitems lookup. */
    override suspend fun findItemByCode(code: String): Result<StockItem> = io {
        val c = code.trim()
        val all = master().items
        // 条码直接命中
        all.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }?.let { return@io it }
        // 多单位：按单位条码命中，返回带该单位的商品
        if (multiUom()) all.forEach {
            val u = it.uoms.firstOrNull { u -> u.barcode.isNotEmpty() && u.barcode == c }
            if (u != null) return@io it.copy(scanUnit = u.uom)
        }
        // 货号命中（忽略大小写）
        all.firstOrNull { it.code.equals(c, true) }?.let { return@io it }
        // Any failure in the remote lookup, including a response that is not a JsonObject, becomes
        // null and ends in the not-found ApiException.
        runCatching { gw.get("stockitems", c) as JsonObject }.getOrNull()?.let { o -> toItem(o.obj("data") ?: o) }
            ?: throw ApiException(tr("找不到条码 ", "No item found for barcode ") + c + tr(" 对应的商品", ""))
    }

    /** Reads every row of [entity], at most 20 pages of 500 rows. */
    private fun loadAll(entity: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        // Stops after 20 pages, so at most 10,000 rows are read.
        for (page in 1..20) {
            val res = gw.get(entity, query = mapOf("page" to page.toString(), "pageSize" to "500"))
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

    /** Non-deleted local docs of [type] (for cash sales also those flagged as from a cash sale)
     *  matching the query on number, customer name or ref, newest first. */
    override suspend fun listDocs(type: DocType, query: String): Result<List<SalesDoc>> = io {
        // Trimming makes a query of only spaces count as empty.
        val q = query.trim()
        // Docs with the same createdAt fall back to docNo, also descending.
        store.docs().docs
            .filter { it.docType == type || (type == DocType.CASH_SALE && it.fromCashSale) }
            .filterNot { it.isDeleted }
            .filter {
                // A doc is kept if any one of the three fields contains the text, ignoring case;
                // for example, query "ab" matches docNo "INV-AB01".
                q.isEmpty() || it.docNo.contains(q, ignoreCase = true) ||
                    it.customerName.contains(q, ignoreCase = true) ||
                    it.ref.contains(q, ignoreCase = true)
            }
            .sortedWith(compareByDescending<SalesDoc> { it.createdAt }.thenByDescending { it.docNo })
    }

    /*
     * Finds one sales document of a given type in the locally stored list, throwing ApiException with
     * a bilingual message when no number matches.
     */
    // Matches the current document number first, then falls back to the old document number.
    override suspend fun getDoc(type: DocType, docNo: String): Result<SalesDoc> = io {
        // Read once, so both passes search the same snapshot.
        val docs = store.docs()
        // Type must match in both passes.
        docs.docs.firstOrNull { it.docType == type && it.docNo == docNo }
            ?: docs.docs.firstOrNull { it.docType == type && it.oldDocNo == docNo }
            ?: throw ApiException(tr("找不到单据 $docNo", "Document $docNo not found"))
    }

    /*
     * Creates a sales document for this device. It numbers the document from the device series and a
     * counter kept per prefix, then posts it to the gateway. If the post fails or the gateway cannot
     * be reached, it keeps a pending local copy where that is allowed. The numbering and local write
     * run under createLock, and so does any later receipt settling, so two creations cannot take the
     * same sequence. The push of unsynced docs runs after the lock is released, and the aging cache is
     * cleared on every creation.
     */
    /* ===================== create ===================== */

    override suspend fun createDoc(incoming: SalesDoc): Result<SalesDoc> = io {
        // Drop the cached aging data before a new doc changes it.
        agingCache = null
        // Under a single lock, compute the next docNo and write it
        // locally. The push runs outside, after the lock.
        val created = createLock.withLock {
            // The series is read once per creation inside the lock, so every retry in the loop
            // below uses the same series.
            val series = series()
            // Without a series this device cannot number documents.
            if (series.isBlank()) {
                throw ApiException(
                    tr("还没有取得本机单号系列，请连接网络后在「设置 → 授权」点「刷新授权状态」。",
                       "This device has no document series yet. Connect to the internet and tap Settings → License → Refresh Status.")
                )
            }
            val prefix = LocalStore.prefix(incoming.docType)
            // Totals are always recomputed from the lines, replacing any subtotal, tax or total
            // the caller set.
            val t = incoming.lines.totals()
            val doc = incoming.copy(
                subtotal = t.subtotal,
                taxTotal = t.tax,
                total = t.total,
                createdAt = System.currentTimeMillis(),
            )
            // A non-SO doc with serialized lines has no offline path: a
            // network miss fails instead of writing a local-only doc.
            val needsServer = doc.docType != DocType.SALES_ORDER &&
                doc.lines.any { it.serials.isNotEmpty() || it.hasSerial }
            // For example, counters[prefix] = 41 gives seq 42, and a prefix with no counter starts
            // at 1.
            var seq = (store.docs().counters[prefix] ?: 0) + 1
            var attempts = 0
            var finished: SalesDoc
            while (true) {
                val docNo = makeDocNo(prefix, series, seq)
                try {
                    // Post to the server. Offline (IOException) falls
                    // through to a local save.
                    finished = post(doc, docNo)
                    break
                } catch (e: ApiException) {
                    // The number is already used: record it as used and
                    // move to the next one.
                    if (e.isAlreadyExists() && attempts < 30) {
                        // After 30 collisions the exception falls through to the checks below, so
                        // a non-data error still saves a pending doc under the last number tried.
                        // maxOf keeps the stored counter from moving backward.
                        attempts++
                        store.updateDocs { d ->
                            d.copy(counters = d.counters + (prefix to maxOf(seq, d.counters[prefix] ?: 0)))
                        }
                        seq++
                        continue
                    }
                    // A data error is not transient: surface it to the user.
                    if (e.isDataError()) throw e
                    // A null message becomes an empty uploadError on the pending doc.
                    val reason = e.message
                    if (needsServer) {
                        throw serialsNeedOnline(reason ?: "")
                    }
                    finished = doc.copy(
                        docNo = docNo,
                        status = "pending",
                        uploadError = reason ?: "",
                        maybeSent = true,
                    )
                    break
                } catch (e: IOException) {
                    if (needsServer) {
                        // No offline path for this doc: fail with a clear reason.
                        throw serialsNeedOnline(tr("没有网络", "No internet connection"))
                    }
                    finished = doc.copy(
                        docNo = docNo,
                        status = "pending",
                        uploadError = tr("没有网络", "No internet connection"),
                        // Only flag the doc for a server check on upload when the
                        // record may have reached the server and only the
                        // reply was lost.
                        maybeSent = e.mayHaveReachedServer(),
                    )
                    break
                }
            }
            // The loop always sets finished before it breaks or throws, so this copy is the doc
            // that gets stored.
            val result = finished
            // Store the doc, bump the counter, link the source SO to this
            // doc and queue both for sync.
            store.updateDocs { d ->
                val docs = d.docs.map {
                    // Only the sales order whose docNo equals fromSo is marked converted, and a
                    // blank fromSo links nothing.
                    if (!result.fromSo.isBlank() &&
                        it.docType == DocType.SALES_ORDER &&
                        it.docNo == result.fromSo
                    ) {
                        it.copy(transferredTo = result.docNo)
                    } else {
                        it
                    }
                }
                // filterNot followed by append replaces any doc with the same number instead of
                // duplicating it, and distinct keeps unsynced free of repeats. For example, a post
                // that succeeds at seq 42 leaves the counter at 42, so the next creation tries 43.
                d.copy(
                    counters = d.counters + (prefix to maxOf(seq, d.counters[prefix] ?: 0)),
                    docs = docs.filterNot { it.docNo == result.docNo } + result,
                    unsynced = (d.unsynced + result.docNo +
                        listOfNotNull(if (result.fromSo.isBlank()) null else result.fromSo)).distinct(),
                )
            }
            result
        }
        // A receipt that may not have gone through is settled under the lock.
        val settled = if (created.receiptPending) {
            // The first lock has already been released here, so other creations can run before
            // this settle takes the lock again.
            createLock.withLock { settleReceipt(created) }
        } else {
            created
        }
        // Outside the lock, try to push unsynced docs; a failure is ignored here.
        runCatching { pushUnsynced(store.docs()) }
        // Notify when the doc stays pending or its receipt is unsettled.
        if (settled.isPending || settled.receiptPending) onPending()
        // The result is the settled doc when a receipt check ran, and otherwise the doc exactly as
        // stored.
        settled
    }

    /*
     * Loads sales data for the app: location and agent lists come from the local store, while cash
     * sales and sales invoices are pulled page by page through the gateway client and mapped into
     * SaleRow records with their detail lines. salesData reads the two entities in a fixed order and
     * shares one output list and one running progress count across both. Private helpers map transfer
     * source types to gateway entities and sum the quantities that unsent local documents already take
     * from a source document.
     */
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
                    query = mapOf(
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
                        docType = prefix,
                        docNo = r.str("DocNo"),
                        docDate = r.str("DocDate").take(10),
                        location = r.str("SalesLocation"),
                        agent = r.str("SalesAgent"),
                        total = r.num("FinalTotal", "NetTotal"),
                        lines = r.arr("Detail").map {
                            SaleLine(
                                itemCode = it.str("ItemCode"),
                                description = it.str("Description"),
                                uom = it.str("UOM"),
                                qty = it.num("Qty"),
                                amount = it.num("SubTotal"),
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


    /*
     * Builds the lines of a transfer source document that are still open for conversion, and lists the
     * source documents that still have such lines. transferSources fetches up to 100 of the customer's
     * uncancelled documents and keeps the first 60 that have a number and key. It then checks each
     * one's transferable preview, at most six at a time, and drops any document that has nothing left
     * to move; a check that fails keeps the document. openLines
     * combines the gateway's remaining balance, the source's Detail rows keyed by Seq, and the
     * quantity already held by local drafts.
     */
    // --- Lines of a source document still open for conversion, with the source's price /
    // discount / description / unit price / qty / tax code.
    private suspend fun openLines(doc: XferDoc): List<XferLine> {
        val entity = xferEntity(doc.type)
        // To-date remaining balance (drop fully-consumed lines); empty also for cancelled.
        val t = gw.action(entity, doc.docKey, "transferable") as? JsonObject ?: return emptyList()
        if (t.bool("cancelled")) return emptyList()
        // The 1e-9 threshold treats floating-point residue as zero, so a balance such as 1e-12
        // counts as consumed.
        val open = t.arr("lines").filter { it.num("remainingQty") > 1e-9 }
        if (open.isEmpty()) return emptyList()
        // Pricing, description fallback, qty and tax code come from the source document's Detail,
        // keyed by line Seq.
        val full = gw.get(entity, doc.docKey) as? JsonObject
        // The document body may come wrapped in data or value, or bare; all three shapes are
        // accepted.
        val detail = full?.let { it.obj("data") ?: it.obj("value") ?: it }
        // When Detail is absent, the map is empty, so every line falls back to zero price, the
        // transferable quantity and a blank tax code.
        val bySeq = detail?.arr("Detail")?.associateBy { it.num("Seq").toInt() } ?: emptyMap()
        // Subtract qty already used by local drafts of this source document.
        val onDraft = localXferUse(doc.type, doc.docNo)
        return open.mapNotNull { l ->
            val seq = l.num("seq").toInt()
            val d = bySeq[seq]
            // For example, remainingQty 5 with 3 on drafts gives rem 2, while 5 on drafts gives 0
            // and the line is dropped.
            val rem = l.num("remainingQty") - (onDraft[seq] ?: 0.0)
            if (rem <= 1e-9) return@mapNotNull null   // nothing left to convert → drop
            // A discount of "10%" yields amount 0.0 and percent 10.0, "25" yields amount 25.0 and
            // percent 0.0, and unparsable text yields zeros.
            val disc = d?.str("Discount").orEmpty()
            XferLine(seq,
                l.str("itemCode"),
                l.str("description").ifBlank { d?.str("Description").orEmpty() },
                l.str("uom"), rem,
                d?.num("UnitPrice") ?: 0.0,
                if (disc.endsWith("%")) 0.0 else disc.toDoubleOrNull() ?: 0.0,
                if (disc.endsWith("%")) disc.dropLast(1).trim().toDoubleOrNull() ?: 0.0 else 0.0,
                d?.num("Qty") ?: l.num("qty"),
                d?.str("TaxCode").orEmpty())
        }
    }

    // List transferable source docs (not cancelled, same party) of the given type.
    override suspend fun transferSources(type: String, customerCode: String): Result<List<XferDoc>> = io {
        val entity = xferEntity(type)
        // Single quotes are doubled so that a customer code containing one stays inside the filter
        // literal.
        val rows = rowsOf(gw.get(entity, null, mapOf(
            // Party guard: only list same-customer sources.
            "filter" to "DebtorCode eq '${customerCode.replace("'", "''")}' and Cancelled eq 'F'",
            "fields" to "DocKey,DocNo,DocDate,NetTotal,ToDocType",
            "sort" to "DocDate desc",
            "pageSize" to "100")))
        // take(10) keeps only the first ten characters of DocDate.
        val docs = rows.mapNotNull { o ->
            XferDoc(type, o.str("DocNo"), o.str("DocKey"), o.str("DocDate").take(10), o.num("NetTotal"))
                .takeIf { it.docNo.isNotBlank() && it.docKey.isNotBlank() }
        }.take(60)
        val gate = Semaphore(6)
        // Bounded-parallel check of each candidate; keep only docs with quantity left to transfer.
        transferSourcesScoped(docs, gate, entity, type)
    }

    /**
     * Checks every doc's `transferable` preview concurrently on the IO dispatcher, with [gate] capping
     * how many checks run at once; docs that are not transferable are dropped.
     */
    private suspend fun transferSourcesScoped(
        docs: List<XferDoc>,
        gate: Semaphore,
        entity: String,
        type: String,
    ): List<XferDoc> = coroutineScope {
        // awaitAll returns results in the same order as docs, so the surviving docs keep their input
        // order; a null marks a doc to drop.
        docs.map { d -> async(Dispatchers.IO) { transferableDoc(gate, entity, d, type) } }.awaitAll().filterNotNull()
    }

    /** Whether, while holding a permit from the shared semaphore, a source doc still has quantity to
     *  transfer: an updated copy, or null. */
    private suspend fun transferableDoc(
        gate: Semaphore,
        entity: String,
        d: XferDoc,
        type: String,
    ): XferDoc? = gate.withPermit {
        try {
            transferableCopy(entity, d, type)
        } catch (e: Throwable) {
            d // fail-open: keep the doc
        }
    }

    private suspend fun transferableCopy(entity: String, doc: XferDoc, type: String): XferDoc? {
        // A response that is not a JSON object drops the doc.
        val t = gw.action(entity, doc.docKey, "transferable") as? JsonObject ?: return null
        if (t.bool("cancelled")) return null
        val used = localXferUse(type, doc.docNo)
        val lines = t.arr("lines")
        // A line is still open when the gateway's remainingQty minus the quantity already used locally
        // for that seq exceeds 1e-9; for example, remaining 5 with 5 used locally leaves 0, so that
        // line is closed.
        if (lines.none { it.num("remainingQty") - (used[it.num("seq").toInt()] ?: 0.0) > 1e-9 }) {
            return null // nothing left to move
        }
        return doc.copy(
            partly = used.isNotEmpty() || lines.any { it.num("transferredQty") > 1e-9 },
        )
    }

    override suspend fun transferLines(doc: XferDoc): Result<List<XferLine>> = io { openLines(doc) }

    /*
     * Gathers a customer's unpaid invoices and debit notes from the gateway, lists the report
     * templates for a document type, and hands receipt, e-invoice and PDF work to separate action
     * functions. Each public operation runs its work inside io, which returns it as a Result.
     */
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
                    query = mapOf(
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

    /** Record the payment: POST /arreceipts. Unlike invoices, this REQUIRES the internet.
     *
     *  A failed POST (IOException) does not prove the server never got it, so before giving up we look the number up
     *  on the server (findRemote); if a document with this number is found, we adopt it instead of failing. **/
    private suspend fun createReceiptAction(doc: SalesDoc, gw: GatewayClient): SalesDoc {
        // Both checks run before the counter is touched, so rejected input uses up no number.
        if (doc.knockOffs.isEmpty()) throw ApiException(tr("请勾选要收款的单据", "Tick the documents being paid"))
        val s = series()
        if (s.isBlank())
            throw ApiException(tr("还没有取得本机单号系列", "This device has no document series yet"))
        // Holding createLock keeps counter bumps and POSTs from overlapping with other creates.
        return createLock.withLock {
            // Receipt (OR) numbers come from their own counter.
            var tries = 0
            while (true) {
                // The counter is saved before the POST, so a number is never handed out twice, even
                // when the POST fails; gaps in the OR sequence are possible.
                val n = store.updateDocs { it.copy(counters = it.counters + (RECEIPT_PREFIX to (it.counters[RECEIPT_PREFIX] ?: 0) + 1)) }
                val docNo = makeDocNo(RECEIPT_PREFIX, s, n.counters[RECEIPT_PREFIX] ?: 0)
                val body = buildJsonObject {
                    put("DocNo", docNo)
                    put("DebtorCode", doc.customerCode)
                    put("DocDate", doc.docDate)
                    val ref = listOfNotNull(doc.ref.takeIf { it.isNotBlank() })
                    // Ref "INV-7" gives "Receipt INV-7"; a blank ref gives just "Receipt". The text is
                    // cut to 80 characters.
                    put("Description", (listOf("Receipt") + ref).joinToString(" ").take(80))
                    if (doc.remark.isNotBlank()) put("Note", doc.remark)
                    put("PaymentMethodDetail", buildJsonArray {
                        doc.payments.forEach { p ->
                            add(buildJsonObject {
                                put("PaymentMethod", p.method)
                                put("PaymentAmt", p.amount)
                                // The reference is cut to 30 characters.
                                if (p.ref.isNotBlank()) put("ChequeNo", p.ref.take(30))
                            })
                        }
                    })
                    put("KnockOffDetail", buildJsonArray {
                        doc.knockOffs.forEach { k ->
                            add(buildJsonObject {
                                put("DocType", k.docType)
                                put("DocNo", k.docNo)
                                put("PaidAmount", k.amount)
                            })
                        }
                    })
                }
                val response = try {
                    (gw.post("arreceipts", body) as? JsonObject)?.let { it.obj("data") ?: it.obj("value") ?: it }
                        ?: JsonObject(emptyMap())
                } catch (e: ApiException) {
                    // Only AlreadyExists (the number is taken on the server) leads to a retry with the next counter value.
                    if (!e.isAlreadyExists()) throw e
                    // safeguard against retrying forever
                    if (tries >= 30) throw e
                    // Thirty retries are allowed, so at most 31 numbers are tried before the
                    // AlreadyExists error is rethrown.
                    tries++
                    continue
                } catch (e: IOException) {
                    // The POST may still have arrived: look the number up; if it is not found, fail loudly.
                    runCatching { findRemote(DocType.RECEIPT, docNo) }.getOrNull()
                        ?: throw ApiException(tr("没有网络，收款需要联网。", "No internet connection - receipts need to be online."))
                }
                // A number returned by the server wins over the local one; with no DocNo in the reply
                // the local number is kept.
                val confirmed = response.str("DocNo").ifEmpty { docNo }
                val confirmedKey = response.str("DocKey")
                val saved = doc.copy(
                    docNo = confirmed, docKey = confirmedKey, createdAt = System.currentTimeMillis(),
                    acStatus = response.str("DocStatus"))
                // Any local document with the same number is replaced, and the number is queued as
                // unsynced only once.
                store.updateDocs { it.copy(
                    docs = it.docs.filterNot { d -> d.docNo == saved.docNo } + saved,
                    unsynced = (it.unsynced + saved.docNo).distinct()) }
                return@withLock saved
            }
            @Suppress("UNREACHABLE_CODE") throw IllegalStateException()
        }.also { runCatching { pushUnsynced(store.docs()) } } // try to push pending documents right away; failures are ignored
    }

    override suspend fun refreshEInvoice(doc: SalesDoc): Result<SalesDoc> = io {
        refreshEInvoiceAction(doc, gw)
    }

    /**
     * Re-reads the status and e-invoice fields of an uploaded [doc] from the gateway and,
     * if anything changed, replaces the locally stored copy. The store is written only when that
     * copy differs from the input, under createLock, so the presence check and the replace run as
     * one step among callers of that lock.
     */
    private suspend fun refreshEInvoiceAction(doc: SalesDoc, gw: GatewayClient): SalesDoc {
        // Docs that are not uploaded or have no number come back unchanged, with no gateway call.
        if (!doc.isUploaded || doc.docNo.isBlank()) return doc
        val entity = entityOf(doc.docType)

        // Single quotes in DocNo are doubled so the filter literal stays intact, and only the
        // needed fields are requested.
        val row = rowsOf(
            gw.get(
                entity, query = mapOf(
                    "filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'",
                    "fields" to "DocKey,DocNo,DocStatus,Cancelled," +
                        "EInvoiceStatus,EInvoiceUuid,EInvoiceValidationLink," +
                        "EInvoiceValidatedDateTime,EInvoiceSubmissionDateTime",
                    "pageSize" to "1",
                ),
            ),
        ).firstOrNull() ?: return doc

        // A locally known DocKey wins over the fetched one.
        val docKey = if (doc.docKey.isNotBlank()) doc.docKey else row.str("DocKey")
        // The e-invoice fields are taken from the row as read, so blanks there replace local
        // values.
        val einvStatus = row.str("EInvoiceStatus")
        val uuid = row.str("EInvoiceUuid")
        val validationLink = row.str("EInvoiceValidationLink")
        val docStatus = row.str("DocStatus")
        // A blank DocStatus keeps the locally known status.
        val acStatus = if (docStatus.isNotBlank()) docStatus else doc.acStatus
        // Voided never goes back: once it is set locally, a row with Cancelled false does not
        // clear it.
        val voided = doc.voided || row.bool("Cancelled")

        val updated = doc.copy(
            docKey = docKey,
            acStatus = acStatus,
            voided = voided,
            einvStatus = einvStatus,
            einvUuid = uuid,
            einvLink = validationLink,
        )
        // Data-class equality means an unchanged row costs no lock and no write.
        if (updated == doc) return updated
        createLock.withLock {
            // Only replace the doc if it is still in the local store.
            if (store.docs().docs.any { it.docType == doc.docType && it.docNo == doc.docNo }) {
                replaceDoc(doc.docNo, updated)
            }
        }
        // The merged copy is returned even when the doc was no longer stored.
        return updated
    }

    /**
     * Names containing Listing or Audit Trail, in any letter case, are not offered as document
     * templates.
     */
    /** Orders report templates so that default ones come first; ties return zero. */
    private inner class ReportTemplateDefaultComparator : Comparator<JsonObject> {
        /**
         * The arguments are swapped so that true sorts before false.
         */
        override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
            b.bool("isDefault") || b.bool("IsDefault"),
            a.bool("isDefault") || a.bool("IsDefault"),
        )
    }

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
            .sortedWith(ReportTemplateDefaultComparator())
            .mapNotNull { t -> t.str("name", "Name").takeIf { n -> n.isNotBlank() } }
            .filter(::isDocumentTemplate)
    }

    override suspend fun reportPdf(doc: SalesDoc, template: String): Result<ByteArray> = io {
        reportPdfAction(doc, template, gw)
    }

    /** Report PDF bytes for [doc] (download/share target), validated + optionally a specific template. */
    private fun reportPdfAction(doc: SalesDoc, template: String, gw: GatewayClient): ByteArray {
        if (!doc.isUploaded) throw ApiException(tr("这张单还没存入 AutoCount", "This document is not in AutoCount yet"))
        // With no stored DocKey, looks it up by DocNo with quotes doubled; if no row is found the
        // key is blank.
        val key = doc.docKey.ifBlank {
            rowsOf(
                gw.get(entityOf(doc.docType), query = mapOf("filter" to "DocNo eq '${doc.docNo.replace("'", "''")}'", "fields" to "DocKey,DocNo", "pageSize" to "1")),
            ).firstOrNull()?.str("DocKey").orEmpty()
        }
        if (key.isBlank()) throw ApiException(tr("AutoCount 里找不到这张单", "Document not found in AutoCount"))
        if (template.isNotBlank() && !isDocumentTemplate(template)) {
            throw ApiException(tr("「$template」是列表格式，不是单据格式", "\"$template\" is a listing, not a document printout"))
        }
        // A blank template skips the check above and the reportFormat parameter, so only the id is
        // sent.
        val bytes = gw.reportFile(reportOf(doc.docType), "pdf", buildMap {
            put("id", key)
            if (template.isNotBlank()) put("reportFormat", template)
        })
        // Checks the header: the first five bytes must read %PDF-, so an empty or non-PDF body
        // fails.
        fun isPdf(b: ByteArray) = b.size >= 5 && String(b, 0, 5, Charsets.US_ASCII) == "%PDF-"
        if (!isPdf(bytes)) throw ApiException(tr("AutoCount 没有返回 PDF", "AutoCount did not return a PDF"))
        return bytes
    }

    /*
     * Approves a stored sales document on the gateway under a shared lock, records the approved status
     * locally, then tries to push other unsynced documents without letting that affect the result.
     */

    override suspend fun approveDoc(type: DocType, docNo: String): Result<SalesDoc> = io {
        // Lookup, remote approval and local replacement run under the lock, so other work holding
        // the same createLock cannot interleave with them.
        val saved = createLock.withLock {
            val doc = store.docs().docs.find { it.docType == type && it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // A blank docKey means the gateway has no record to act on.
            if (doc.docKey.isBlank()) {
                throw ApiException(
                    tr("这张单还没存入后台", "This document is not in AutoCount yet"),
                )
            }
            try {
                gw.action(entityOf(doc.docType), doc.docKey, "approve")
            } catch (e: ApiException) {
                // An "already approved" error counts as success, so a repeated approval still sets
                // the local accounting status to "A".
                val already = e.message.orEmpty().contains("already approved", ignoreCase = true)
                if (!already) throw e
            }
            doc.copy(acStatus = "A").also { replaceDoc(doc.docNo, it) }
        }
        // Pushing the other unsynced documents is best effort; its failure does not fail the approval.
        runCatching { pushUnsynced(store.docs()) }
        saved
    }

    /*
     * Voids a sales document through the gateway and mirrors the void in the local store, with helpers
     * that sort gateway and network errors. voidDoc holds createLock while it finds the local copy,
     * rejects documents that cannot be voided, voids any linked receipt before the document itself,
     * then saves a voided copy locally. Gateway errors saying the item is already void count as
     * success, so a retry after a half-finished void completes. Once the lock is released it tries to
     * push unsynced documents and ignores any failure there.
     */


    override suspend fun voidDoc(type: DocType, docNo: String, by: String): Result<SalesDoc> = io {
        val doc = createLock.withLock {
            // 后台回报"已作废"时视为成功
            fun ok(e: ApiException): Boolean =
                e.message.orEmpty().contains("already", ignoreCase = true) &&
                    e.message.orEmpty().contains("void", ignoreCase = true)

            val local = store.docs().docs.find { it.docType == type && it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // A locally voided copy is returned as is, with no gateway call, so calling voidDoc
            // twice is harmless.
            if (local.voided) return@withLock local
            local.voidBlock()?.let { throw ApiException(it) }
            // Without a gateway DocKey there is nothing on the server to void.
            if (!local.isUploaded || local.docKey.isBlank())
                throw ApiException(tr("这张单还没存入后台，请用「删除」。", "This document is not in AutoCount yet - use Delete instead."))
            if (local.transferredTo.isNotBlank())
                throw ApiException(tr("这张销售订单已转成 ${local.transferredTo}，不能作废。", "This Sales Order was transferred to ${local.transferredTo} and cannot be voided."))
            if (local.docType == DocType.CASH_SALE)
                throw ApiException(tr("现金销售暂时不能在 App 作废：经网关作废后，它自动产生的付款不会一起取消。请在 AutoCount 里作废，或等 DAXONET 修正。",
                    "Cash Sales cannot be voided in the app yet: through the gateway, the Cash Sale's automatic payment is not cancelled with it. Void it in AutoCount, or wait for a DAXONET fix."))
            // 先作废关联收款，再作废单据
            var receiptKey = local.receiptKey.ifBlank { null }?.takeIf { it != "?" }
            if (local.docType == DocType.RECEIPT) receiptKey = null // 本单就是收据，下面直接作废单据
            // 单据没记收款 DocKey 但有付款时，按「Payment for 单号」描述去查；查不到就不作废收款
            else if (receiptKey == null && local.payments.isNotEmpty()) receiptKey = runCatching {
                rowsOf(gw.get("arreceipts", query = mapOf("filter" to "Description eq 'Payment for ${local.docNo.replace("'", "''")}'", "pageSize" to "1")))
                    .firstOrNull()?.str("DocKey")
            }.getOrNull()?.takeIf { it.isNotBlank() }
            if (receiptKey != null) {
                // If the receipt void fails for any reason other than already being void, the
                // exception leaves the document unvoided on the server and unchanged locally.
                try { gw.action("arreceipts", receiptKey, "void") }
                catch (e: ApiException) {
                    if (!ok(e)) throw e
                }
            }
            try { gw.action(entityOf(local.docType), local.docKey, "void") }
            catch (e: ApiException) {
                val m = e.message ?: ""
                // This message is replaced with guidance but keeps the original httpCode.
                if (m.contains("cancel e-Invoice", ignoreCase = true)) {
                    throw ApiException(
                        tr("这张单已提交 e-Invoice（MyInvois），不能直接作废。请在 AutoCount 先取消 e-Invoice（提交后 72 小时内），或开 Credit Note。",
                            "This document was submitted as an e-Invoice (MyInvois) and cannot be voided directly. Cancel the e-Invoice in AutoCount first (within 72 hours of submitting), or issue a Credit Note."),
                        e.httpCode,
                    )
                }
                if (!ok(e)) throw e
            }
            // The voided copy is written only after every gateway call has succeeded or reported
            // the item as already void.
            local.copy(
                voided = true,
                voidedAt = System.currentTimeMillis(),
                voidedBy = by,
            ).also { replaceDoc(local.docNo, it) }
        }
        // 锁外补提交未同步的单据；失败不影响作废结果
        runCatching { pushUnsynced(store.docs()) }
        doc
    }

    /** Why this doc cannot be voided yet, or null: its payment is still being recorded on the server. */
    private fun SalesDoc.voidBlock(): String? = if (receiptPending)
        tr("这张单的收款还没存入后台，请先上传再作废。", "The payment of this document is not recorded yet - upload first, then void.") else null

    /**
     * A non-blank reason is appended in parentheses, for example "timeout" adds " (timeout)".
     */
    private fun serialsNeedOnline(reason: String): ApiException =
        ApiException(
            tr("有序号 (S/N) 的单据必须联网才能保存，不能离线开单。请连接网络后再按保存（草稿可先储存）。",
                "Documents with serial numbers (S/N) can only be saved online, not offline. Connect to the internet and save again (you can save it as a draft first).") +
                (if (reason.isNotBlank()) " ($reason)" else "")
        )

    /**
     * The case-insensitive match on "already exist" also covers "already exists" and "Already
     * Exists".
     */
    private fun ApiException.isAlreadyExists(): Boolean =
        message.orEmpty().contains("already exist", ignoreCase = true)

    // 连不上服务器的错误说明请求没有发出；其他 IO 错误时请求可能已到达服务器
    private fun IOException.mayHaveReachedServer(): Boolean =
        this !is UnknownHostException && this !is ConnectException && this !is NoRouteToHostException &&
            !message.orEmpty().contains("failed to connect", ignoreCase = true)

    /*
     * Uploads locally stored pending sales documents oldest first, then checks for receipts still
     * awaited, all under one mutex so overlapping calls cannot send the same document twice. A send
     * failure without settlement stops the remaining sends, and a receipt still awaited and not failed
     * stops the remaining receipt checks. Afterwards it pushes unsynced data, ignoring any failure,
     * and reports counts plus the last error seen.
     */
    /** Sorts oldest first by createdAt. */
    private class CreatedAtComparator : Comparator<SalesDoc> {
        override fun compare(a: SalesDoc, b: SalesDoc): Int = compareValues(a.createdAt, b.createdAt)
    }

    override suspend fun uploadPending(): Result<UploadResult> = io {
        var ok = 0
        var fail = 0
        var lastError = ""
        // 送信とレシート取得はロック内で直列に行い、並行実行で同じ pending を二重に送らない。
        createLock.withLock {
            val pending = store.docs().docs
                .filter { it.isPending }
                .sortedWith(CreatedAtComparator())
            for (doc in pending) {
                val outcome = uploadOne(doc)
                if (outcome == null) {
                    // 送信に成功。
                    ok += 1
                } else {
                    // uploadOne returns null on success, otherwise a settled flag paired with the
                    // error text.
                    val (settled, err) = outcome
                    if (settled) {
                        // 売上は計上されたがエラーあり → 失敗として数えて次へ進む。
                        fail += 1
                        lastError = err
                        continue
                    }
                    // 送信自体が失敗 → 残りは次回に回す。
                    lastError = err
                    break
                }
            }
            // 受信待ちで失敗していないレシートを取りに行く。
            val settling = store.docs().docs
                .filter { it.receiptPending && !it.receiptFailed }
                .sortedWith(CreatedAtComparator())
            for (doc in settling) {
                val after = settleReceipt(doc)
                if (!after.receiptPending) {
                    // 受信できた → 送信済み数に繰り上げ。
                    ok += 1
                } else {
                    lastError = after.receiptError
                    // まだ受信待ち → 残りは次回に回す。
                    if (!after.receiptFailed) break
                    fail += 1
                }
            }
        }
        // pushUnsynced の失敗は結果に影響させない。
        runCatching {
            pushUnsynced(store.docs())
        }
        // 残り = まだ送信していない (isPending) + まだ受信していない (receiptPending 未失敗)。
        val waiting = store.docs().docs.count {
            it.isPending || (it.receiptPending && !it.receiptFailed)
        }
        UploadResult(ok, fail, waiting, lastError)
    }

    /*
     * Uploads one locally stored sales document and writes the outcome back to the local store. On
     * success the posted copy replaces the local one. On a duplicate-number rejection the code looks
     * for a matching remote document from an earlier send, and otherwise renumbers the document from
     * its counter and retries. Any other failure is saved on the document, and maybeSent tells the
     * next sync to check the server first.
     */
    /** 单张上传。成功返回 null；失败返回（是否为数据错误, 错误信息）。 */
    private suspend fun uploadOne(doc: SalesDoc): Pair<Boolean, String>? {
        val prefix = LocalStore.prefix(doc.docType)
        var cur = doc
        var tries = 0
        while (true) {
            try {
                val posted = post(cur, cur.docNo)
                // Keeps the local createdAt and clears the failure fields, so a later sync treats
                // the document as done.
                val synced = posted.copy(createdAt = cur.createdAt, status = "", uploadError = "", maybeSent = false)
                replaceDoc(cur.docNo, synced)
                if (synced.receiptPending) settleReceipt(synced)
                return null
            } catch (e: ApiException) {
                // 单号已存在：可能已发送过时先核对远端同号单据，否则递增计数器换号重试（最多 30 次）。
                if (e.isAlreadyExists()) {
                    // 仅在此前可能已发送时核对远端单据。
                    if (cur.maybeSent) {
                        // A failed lookup becomes null, so it counts as no match and the code
                        // renumbers.
                        val remote = runCatching {
                            findRemote(cur.docType, cur.docNo)
                        }.getOrNull()
                        // Example: a local total of 100.00 and a remote NetTotal of 100.004 match.
                        // The customer code is compared without case, and the remote date only has
                        // to start with the local date.
                        val matches = remote != null &&
                            remote.str("DebtorCode").equals(cur.customerCode, true) &&
                            remote.str("DocDate").startsWith(cur.docDate) &&
                            abs(
                                    remote.num("NetTotal", "FinalTotal", "Total") - cur.total
                                ) < 0.01
                        if (matches) {
                            replaceDoc(
                                cur.docNo,
                                cur.copy(docKey = remote!!.str("DocKey"), status = "", uploadError = "", maybeSent = false),
                            )
                            return null
                        }
                    }
                    // The post-increment lets tries 0 to 29 pass, so the code renumbers at most 30
                    // times. A 31st conflict falls through to the error handling below.
                    if (tries++ < 30) {
                        val st = store.updateDocs { d ->
                            d.copy(counters = d.counters + (prefix to ((d.counters[prefix] ?: 0) + 1)))
                        }
                        // For example, "SO-A1-0005" gives "A1". A number with no dash gives an
                        // empty series.
                        val srs = series().ifBlank { cur.docNo.split('-').getOrElse(1) { "" } }
                        val no = makeDocNo(prefix, srs, st.counters[prefix] ?: 0)
                        // Only the first number is kept in oldDocNo, because ifBlank leaves an
                        // existing value unchanged.
                        val next = cur.copy(docNo = no, oldDocNo = cur.oldDocNo.ifBlank { cur.docNo }, maybeSent = false)
                        replaceDoc(cur.docNo, next)
                        cur = next
                        continue
                    }
                }
                return if (e.isDataError()) {
                    val err = e.message ?: ""
                    replaceDoc(cur.docNo, cur.copy(status = "failed", uploadError = err))
                    true to err
                } else {
                    // 可重试错误：标记为可能已发送，留待下次同步
                    val errMsg = e.message ?: ""
                    // The status stays as it was. maybeSent set to true makes the next conflict
                    // look up the remote document.
                    replaceDoc(cur.docNo, cur.copy(uploadError = errMsg, maybeSent = true))
                    false to errMsg
                }
            } catch (e: IOException) {
                // 无法确定请求是否已到达服务器，按异常判断是否可能已发送。
                val no = tr("没有网络", "No internet connection")
                replaceDoc(
                    cur.docNo,
                    cur.copy(
                        uploadError = no,
                        maybeSent = cur.maybeSent || e.mayHaveReachedServer(),
                    ),
                )
                return false to no
            }
        }
    }


    /*
     * Keeps sales documents in a local store and tracks which document numbers still need pushing to a
     * remote gateway, using the store's unsynced list deduplicated with distinct. Deletion is a soft
     * delete done under createLock and then pushed outside the lock. A retry clears the failure flag
     * before running the pending upload pass.
     */

    // Swaps the document numbered oldNo for newDoc and marks newDoc as unsynced instead.
    private suspend fun replaceDoc(oldNo: String, newDoc: SalesDoc) {
        // If oldNo is absent, docs stay unchanged, but newDoc.docNo is still added to unsynced.
        store.updateDocs { d ->
            d.copy(
                docs = d.docs.map { if (it.docNo == oldNo) newDoc else it },
                unsynced = (d.unsynced - oldNo + newDoc.docNo).distinct()
            )
        }
    }

    // Looks up a single remote row by document number; single quotes are doubled for the filter.
    private fun findRemote(type: DocType, docNo: String): JsonObject? =
        rowsOf(
            gw.get(
                entityOf(type),
                query = mapOf(
                    "filter" to "DocNo eq '${docNo.replace("'", "''")}'",
                    "pageSize" to "1"
                )
            )
        ).firstOrNull()

    /**
     * Resets only the matching document, then returns whatever the general upload pass yields.
     */
    override suspend fun retryUpload(docNo: String): Result<UploadResult> {
        store.updateDocs { d ->
            d.copy(
                docs = d.docs.map {
                    if (it.docNo == docNo) {
                        // A failed doc becomes "pending" (which clears isFailed); otherwise its status
                        // is kept. A receipt that failed is tried again too.
                        it.copy(status = if (it.isFailed) "pending" else it.status, receiptFailed = false)
                    } else {
                        it
                    }
                }
            )
        }
        return uploadPending()
    }

    override suspend fun deleteLocalDoc(docNo: String): Result<Unit> = io {
        // The existence and upload checks and the status change run under the lock, so no other
        // holder interleaves.
        createLock.withLock {
            val doc = store.docs().docs.firstOrNull { it.docNo == docNo }
                ?: throw ApiException(tr("找不到单据", "Document not found"))
            // Documents already uploaded are rejected before anything in the store changes.
            if (doc.isUploaded) {
                throw ApiException(
                    tr(
                        "已存入后台的单据不能在这里删除",
                        "Documents already saved to AutoCount cannot be deleted here"
                    )
                )
            }
            // The entry is kept but marked "deleted" and queued in unsynced, so the next push
            // carries the deletion.
            store.updateDocs { d ->
                d.copy(
                    docs = d.docs.map {
                        if (it.docNo == docNo) it.copy(status = "deleted") else it
                    },
                    unsynced = (d.unsynced + docNo).distinct()
                )
            }
        }
        // Push failures are ignored; the deletion stays in the unsynced list.
        runCatching { pushUnsynced(store.docs()) }
    }

    /*
     * Settles the customer payment on a sales document by posting an AR receipt to the gateway, which
     * knocks the document off against its invoice. settleReceipt first searches the gateway for a
     * receipt already posted under the same description, and posts only when none is found. A receipt
     * number is drawn from the series and the local "OR" counter kept in LocalStore. The drawn number
     * and the final outcome are both written back through replaceDoc, so a later attempt starts from
     * the stored doc.
     */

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
                        receiptNo = found.str("DocNo").ifEmpty { cur.receiptNo },
                        receiptKey = found.str("DocKey").ifEmpty { "?" },
                        receiptError = "",
                        receiptFailed = false,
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
            cur.copy(receiptError = e.message ?: "", receiptFailed = e.isDataError())
        } catch (e: IOException) {
            // Exceptions other than ApiException and IOException are not caught here and skip the
            // final save.
            cur.copy(receiptError = tr("没有网络", "No internet connection"))
        }
        replaceDoc(doc.docNo, result)
        return result
    }

    /*
     * Posts sales documents through the gateway client and attaches the customer's tax entity ID, but
     * only for cash sales and invoices. The ID is read from the debtors endpoint and cached for ten
     * minutes under the upper-cased account code. If posting with an ID fails with a data error about
     * consolidated or e-invoicing, the post is retried once without the ID.
     */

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
    private suspend fun post(doc: SalesDoc, docNo: String): SalesDoc {
        // Only cash sales and invoices carry a TaxEntityID.
        val isSales = doc.docType == DocType.CASH_SALE || doc.docType == DocType.INVOICE
        val taxEntityId = if (isSales) taxEntityOf(doc.customerCode) else ""
        return try {
            postWith(doc, docNo, taxEntityId)
        } catch (e: ApiException) {
            // If no ID was sent, the error is rethrown because a retry would send the same
            // request.
            if (taxEntityId.isEmpty() || !e.isDataError()) throw e
            val about = e.message.orEmpty()
            if (!about.contains("Consolidated", true) && !about.contains("EInvoice", true) &&
                !about.contains("e-Invoice", true)) throw e
            // Retry without the TaxEntityID.
            postWith(doc, docNo, "")
        }
    }

    /*
     * Posts a sales document to the gateway as a JSON body and merges the reply into a copy of the
     * document. postWith reads tax codes and item tax codes from the local master data, builds header
     * fields plus either transfer references or detail lines, posts to the endpoint for the document
     * type, then fills totals, number, key and status from the reply, falling back to locally computed
     * totals. The constructor lambdas are called on every post, so setting changes apply to the next
     * call.
     */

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
                        // The item's master tax code wins unless blank; a blank result omits TaxCode.
                        val tc = (itemTaxCode[l.itemCode.uppercase()]?.takeIf { it.isNotEmpty() } ?: taxCodeFor(l, codes)).takeIf { it.isNotEmpty() }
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
        val t = doc.lines.totals()
        // A missing reply or a non-positive net falls back to the local total.
        val net = if (o != null) (o.num("NetTotal", "FinalTotal").takeIf { it > 0 } ?: t.total) else t.total
        val tax = if (o != null && o.has("Tax")) o.num("Tax") else t.tax
        return doc.copy(
            docNo = o?.str("DocNo")?.takeIf { it.isNotEmpty() } ?: docNo,
            total = net,
            taxTotal = tax,
            docKey = o?.str("DocKey") ?: "",
            acStatus = o?.str("DocStatus") ?: "",
        )
    }

    /*
     * Keeps sales documents in a local store, reconciles them with a remote backup, and turns loosely
     * shaped JSON rows into customers and stock items. syncDocs pushes what the store marks unsynced,
     * then pulls the backup and merges it into the same store, so the push must finish before the
     * merge. The mapping helpers look fields up case-insensitively and try several alternative key
     * names.
     */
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
            uomRate = factor,
            balance = if (o.has("TotalBalQty")) o.num("TotalBalQty") / factor else null,
            group = o.str("ItemGroup"),
            modified = o.str("LastModified"),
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

    /*
     * Implements the sales repository on top of private helpers that read loosely shaped JSON
     * leniently. They try alternative keys in order and fall back to "", 0.0, false or an empty list
     * instead of throwing, while io (Io.kt) moves work onto the IO dispatcher and turns exceptions
     * into a failed Result.
     */

    /** First non-blank trimmed string found under any of [keys], or "" if none. */
    private fun JsonObject.str(vararg keys: String): String = keys.firstNotNullOfOrNull {
        // Objects and arrays under a key are skipped, so the search moves on to the next key.
        val p = field(it) as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        // JsonNull is checked explicitly because it is itself a primitive; whitespace-only values
        // also count as missing, so keys "name","title" with name "  " and title "A" give "A".
        if (p is JsonNull) null else p.contentOrNull?.trim()?.takeIf { s -> s.isNotEmpty() }
    } ?: ""

    /** First value under any of [keys] that parses as a number, or 0.0 if none. */
    private fun JsonObject.num(vararg keys: String): Double = keys.firstNotNullOfOrNull {
        (field(it) as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
    } ?: 0.0

    /** Accepts "true", "1" and "T" (case-insensitive) as true. */
    private fun JsonObject.bool(key: String): Boolean {
        val p = field(key) as? JsonPrimitive ?: return false
        // A JsonNull value has null content and so reads as false.
        val s = p.contentOrNull ?: return false
        // Any other text, such as "yes" or "0", is false.
        return s.equals("true", true) || s == "1" || s.equals("T", true)
    }

    /** Object elements of the first array found under any of [keys], or an empty list. */
    private fun JsonObject.arr(vararg keys: String): List<JsonObject> = keys.firstNotNullOfOrNull {
        (field(it) as? JsonArray)?.mapNotNull { e -> e as? JsonObject }
    } ?: emptyList()

    /**
     * Returns null when the key is absent or holds a non-object.
     */
    private fun JsonObject.obj(key: String): JsonObject? = field(key) as? JsonObject
}
