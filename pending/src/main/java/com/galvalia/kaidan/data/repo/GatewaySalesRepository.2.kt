/*
 * Pulls sales master data from the gateway and saves it locally as one MasterData snapshot.
 * doSyncMaster first loads debtors and stock items and folds the stock rows into one item per SKU,
 * with unit rates and images. It then may add units and switch to the sales unit, and attaches
 * stock balances and SO quantities. Next it fetches tax codes, payment methods, locations and
 * agents, and each of these falls back to the snapshot already in store.master() if its call
 * fails. It then saves the new snapshot and returns a two-language summary.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.local.ItemImages
import com.galvalia.kaidan.data.local.LocalStore
import com.galvalia.kaidan.data.local.MasterData
import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.TaxCodeInfo
import com.galvalia.kaidan.data.remote.GatewayClient
import com.galvalia.kaidan.util.tr
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GatewaySalesRepository(
    private val gw: GatewayClient,
    val store: LocalStore,
    private val multiUom: () -> Boolean,
) : SalesRepository {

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
        val cash = debtorRows.firstOrNull { bool(it, "IsCashSaleDebtor") }?.let { toCustomer(it) }

        // stockitems 每个 SKU 每单位一行；按 SKU 分组，汇总各行的 UOM↔Rate 与默认售卖单位。
        val itemRows = loadAll("stockitems")

        // itemCode→默认售卖 UOM；code 统一转大写后匹配。
        val salesUoms = itemRows.associate { str(it, "ItemCode", "Code").uppercase() to str(it, "SalesUOM") }

        // Example: rows for ABC with UOM PCS and Rate 1, and BOX with Rate 12, plus SalesUOM BOX.
        // The BOX row becomes the master and uomRates becomes {PCS=1.0, BOX=12.0}. A zero or
        // negative Rate counts as 1.0, and if a UOM appears twice, toMap keeps the last one.
        val items = itemRows.groupBy { str(it, "ItemCode", "Code").uppercase() }
            .mapNotNull { (_, rows) ->
                val master = rows.firstOrNull { str(it, "UOM").equals(str(it, "SalesUOM"), true) }
                    ?: rows.first()
                toItem(master)?.copy(
                    uomRates = rows.mapNotNull { r ->
                        str(r, "UOM").takeIf { it.isNotEmpty() }
                            ?.let { it.uppercase() to (num(r, "Rate").takeIf { x -> x > 0 } ?: 1.0) }
                    }.toMap(),
                )?.let { item ->
                    // 行里带图则保存到本地图片目录；保存失败视为无图。
                    val had = rows.firstNotNullOfOrNull { imageData(it) }
                    // Any exception from saving the image becomes false, so hasImage is true only
                    // when the save returned true.
                    val saved = runCatching { ItemImages.save(store.imageDir, item.code, had) }
                        .getOrDefault(false)
                    item.copy(hasImage = saved)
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
                ?.let { so -> list.map { if (it.stockControl) it.copy(salesOrders = so[it.code] ?: 0.0) else it } }
                ?: list }

        // 税码/付款方式/库位/销售代表各自独立请求；某一端点失败时回退到本地已有主资料。
        val taxCodes = runCatching {
            // This is one request with pageSize 500, and rows that have no IsActive field are
            // kept.
            rowsOf(gw.get("taxcodes", params = mapOf("pageSize" to "500")))
                .filter { !has(it, "IsActive") || bool(it, "IsActive") }
                // 只保留 SupplyPurchase 为空或 S 的税码
                .filter { str(it, "SupplyPurchase").let { sp -> sp.isEmpty() || sp.equals("S", true) } }
                .map { TaxCodeInfo(str(it, "TaxCode"), str(it, "Description"), num(it, "TaxRate"), bool(it, "Inclusive")) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().taxCodes)

        // 探测 serialnumbers 端点是否可用。
        val resolveSerials = runCatching {
            // Any response counts as available, and an exception gives false. The flag is stored
            // in MasterData.
            gw.get("serialnumbers", params = mapOf("pageSize" to "1")); true
        }.getOrDefault(false)

        val payMethods = runCatching {
            rowsOf(gw.get("paymentmethods", params = mapOf("pageSize" to "200")))
                .filter { !has(it, "IsActive") || bool(it, "IsActive") }
                .map {
                    // isCash is true only when JournalType equals CASH, ignoring case.
                    PayMethod(
                        code = str(it, "PaymentMethod"),
                        type = str(it, "PaymentType", "PaymentBy"),
                        isCash = str(it, "JournalType").equals("CASH", ignoreCase = true),
                        acceptsChequeNo = bool(it, "AcceptChequeNo"),
                    )
                }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().payMethods)

        val stockLocations = runCatching {
            rowsOf(gw.get("stocklocations", params = mapOf("pageSize" to "500")))
                .filter { !has(it, "IsActive") || bool(it, "IsActive") }
                .map { CodeName(str(it, "Location"), str(it, "Description")) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().locations)

        val salesAgents = runCatching {
            rowsOf(gw.get("salesagents", params = mapOf("pageSize" to "500")))
                .filter { !has(it, "IsActive") || bool(it, "IsActive") }
                .map { CodeName(str(it, "SalesAgent"), str(it, "Description").trim()) }
                .filter { it.code.isNotEmpty() }
        }.getOrDefault(store.master().agents)

        // The timestamp records when this sync finished building data, and the arguments are
        // positional, so their order must match MasterData's constructor.
        val master = MasterData(System.currentTimeMillis(), debtors, items, cash, taxCodes,
            resolveSerials, payMethods, stockLocations, salesAgents, deniedRights())
        // The snapshot is saved before the message is built, so later syncs waiting on syncLock
        // fall back to this data.
        store.saveMaster(master)
        // The counts are taken after grouping and distinctBy, so they count SKUs, not stock rows.
        tr("已同步 ${debtors.size} 个客户、${items.size} 个商品", "Synced ${debtors.size} customers and ${items.size} items")
    }

    private companion object
}
