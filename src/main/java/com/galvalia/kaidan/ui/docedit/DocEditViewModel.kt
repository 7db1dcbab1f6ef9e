/*
 * Holds the editable state of one sales document (customer, date, reference, remark and item
 * lines) as Compose state, for both new documents and drafts being reopened. At start it loads tax
 * codes, serial support, cash payment methods and stock balances, then either restores the draft
 * or picks a preset cash customer. Lines come from manual picks, barcode scans or transfers from
 * source documents, and transferred lines never share a document with hand-added ones. Saving runs
 * validate, maps a one-step cash payment onto a document type, rechecks stock, runs a credit check
 * that can raise a CreditPrompt, then creates the document and deletes the draft. The creditPassed
 * flag links the prompt's continue and approve calls back to exactly one retried save.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galvalia.kaidan.AppContainer
import com.galvalia.kaidan.data.model.CreditCheck
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.ItemUom
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.PaymentLine
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.TaxCodeInfo
import com.galvalia.kaidan.data.model.Totals
import com.galvalia.kaidan.data.model.XferDoc
import com.galvalia.kaidan.data.model.XferLine
import com.galvalia.kaidan.data.model.totals
import com.galvalia.kaidan.util.plain
import com.galvalia.kaidan.util.tr
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/** 单据编辑的共用逻辑（新建 / 草稿续编）：行、客户、合计、保存、草稿、信用控制弹窗。 */
class DocEditViewModel(
    private val container: AppContainer,
    val type: DocType,
    initialDraft: String = ""
) : ViewModel() {

    /** 信用控制已放行（只对下一次保存有效）。 */
    private var creditPassed = false

    /**
     * Starts as the draft being reopened. After a successful saveDraft it takes the returned id,
     * so later draft saves reuse that id. When it is non-blank, a successful save deletes that
     * draft.
     */
    var draftId by mutableStateOf(initialDraft)
        private set

    /** 现金销售一键收款的可选方式。空 = 不问收款。 */
    var payMethods by mutableStateOf<List<PayMethod>>(emptyList())
        private set

    /**
     * True only for a cash sale whose payment methods loaded. payMethods is only fetched outside
     * demo mode, so a demo cash sale never asks for payment.
     */
    val askPayment: Boolean
        get() = type == DocType.CASH_SALE && payMethods.isNotEmpty()

    /**
     * In demo mode a cash sale starts with Customer.CASH. Otherwise it starts null, and the init
     * block below may fill it.
     */
    var customer by mutableStateOf<Customer?>(if (type == DocType.CASH_SALE && container.isDemo()) Customer.CASH else null)

    /** 商品来自这张销售订单时的单号；空 = 普通单。 */
    var fromSo by mutableStateOf("")
        /**
         * Only applyDraft sets this, from the stored draft, so a new document always starts
         * unlocked.
         */
        private set

    /** 商品按销售订单来的，不能加减。 */
    val linesLocked: Boolean
        get() = fromSo.isNotBlank()

    var taxCodes by mutableStateOf<List<TaxCodeInfo>>(emptyList())
        private set

    /** 序号控制开关；销售订单固定 false。 */
    var serialEnabled by mutableStateOf(false)
        private set

    /**
     * The three loads run one after another inside a single coroutine. Draft loading and
     * cash-customer lookup run in separate coroutines alongside it, so neither can assume taxCodes
     * is filled yet.
     */
    init {
        viewModelScope.launch {
            taxCodes = container.repository.taxCodes()
            // Sales orders skip the repository call and never use serial control.
            serialEnabled = if (type == DocType.SALES_ORDER) false
                            else container.repository.serialSupported()
            if (type == DocType.CASH_SALE && !container.isDemo()) {
                payMethods = container.repository.payMethods()
            }
        }
        // A reopened draft takes priority over the preset cash customer; its own customer comes
        // from applyDraft.
        if (initialDraft.isNotBlank()) {
            // Dispatched (not immediate): applyDraft writes date, lines and the item cache, which
            // are declared below this block and exist only once the constructor has finished.
            viewModelScope.launch(Dispatchers.Main) {
                container.repository.getDraft(initialDraft)?.let { applyDraft(it) }
                // Runs after applyDraft so the restored lines exist. refreshTax reloads the tax
                // codes itself if the first init coroutine has not finished.
                refreshTax()   // 草稿存的是当时的税率，重新查一次
            }
        } else if (type == DocType.CASH_SALE && !container.isDemo()) {
            // 新建现金销售：先按设定的现金客户代码找，找不到再用预设现金客户
            viewModelScope.launch {
                val code = container.prefs.cashCustomerCode
                // Only a search result whose code equals the configured code, ignoring case, is
                // accepted. A failed search or a blank setting falls through to
                // defaultCashCustomer.
                val fromCode: Customer? = if (code.isNotBlank()) {
                    container.repository.searchCustomers(code).getOrNull()
                        ?.firstOrNull { it.code.equals(code, true) }
                } else null
                val preset = fromCode ?: container.repository.defaultCashCustomer()
                // The customer == null check keeps a customer the user picked while the lookup was
                // still running.
                if (customer == null && preset != null) customer = preset
            }
        }
    }

    suspend fun availableSerials(itemCode: String): Result<List<String>> =
        container.repository.availableSerials(itemCode)

    var date by mutableStateOf(LocalDate.now())

    var ref by mutableStateOf("")

    var remark by mutableStateOf("")

    /**
     * Each line carries a key from nextKey. updateLine, removeLine and setUnit find lines by this
     * key, not by position.
     */
    val lines = mutableStateListOf<LineDraft>()

    var saving by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    /** 保存成功：(类型, 单号)。 */
    var savedDoc by mutableStateOf<Pair<DocType, String>?>(null)
        private set

    /**
     * kind decides which actions the prompt allows. creditContinue only acts on 0 and
     * creditApprove only on 2, so kind 1 can only be cancelled.
     */
    data class CreditPrompt(
        val check: CreditCheck,
        val kind: Int,   // 0 = 仅提醒, 1 = 拒绝/停用无法继续, 2 = 需要管理员登入
        val payments: List<PaymentLine>?   // 放行后继续保存时用
    )

    var creditPrompt by mutableStateOf<CreditPrompt?>(null)
        private set

    val creditControl: Boolean
        get() = container.prefs.creditControl && !container.isDemo()

    fun creditCancel() { creditPrompt = null }

    /**
     * Sets creditPassed before calling save. save reads the flag and clears it at once, so the
     * pass covers only this retry.
     */
    fun creditContinue() {
        val p = creditPrompt ?: return
        if (p.kind != 0) return
        creditPrompt = null
        creditPassed = true
        save(p.payments)
    }

    /** 管理员放行；失败返回错误说明，成功返回 null。 */
    fun creditApprove(id: String, password: String): String? {
        val p = creditPrompt ?: return null
        if (p.kind != 2) return null
        // All three must hold: local authentication is on, the id belongs to an admin, and the
        // password matches. Otherwise the prompt stays open and the message is returned to the
        // caller.
        val ok = container.localAuth && container.users.isAdmin(id) && container.users.verifyPassword(id, password)
        if (!ok) return tr("需要管理员的登录 ID 和正确密码", "An admin login ID and its correct password are needed")
        creditPrompt = null
        creditPassed = true
        save(p.payments)
        return null
    }

    var draftSaved by mutableStateOf(false)
        private set

    var draftDeleted by mutableStateOf(false)
        private set

    var notice by mutableStateOf<String?>(null)
        private set

    var scanning by mutableStateOf(false)
        private set

    /**
     * Recomputed from the current lines on every read, with nothing cached.
     */
    val totals: Totals get() = lines.map { it.toLine() }.totals()

    /**
     * Customer and date are ignored, so a document with only a chosen customer does not count as
     * dirty.
     */
    fun isDirty(): Boolean = lines.isNotEmpty() || ref.isNotBlank() || remark.isNotBlank()

    suspend fun searchCustomers(q: String): Result<List<Customer>> = container.repository.searchCustomers(q)

    suspend fun searchItems(q: String): Result<List<StockItem>> = container.repository.searchItems(q)

    /**
     * Off while lines come from a sales order or from a transfer.
     */
    val picMode: Boolean
        get() = container.prefs.picMode && !linesLocked && !hasTransfer

    fun itemPhoto(code: String): ImageBitmap? =
        container.repository.itemPhoto(code)

    /**
     * Only ever incremented, so keys stay unique even after lines are removed or a draft is
     * applied.
     */
    private var nextKey = 1L

    /** 各商品的库存结存。 */
    var stock by mutableStateOf<Map<String, Double>>(emptyMap())
        private set

    var stockLoading by mutableStateOf(false)
        private set

    /** 开了「有货才能卖」：只管现金销售和发票。 */
    val stockOnly: Boolean
        get() = container.prefs.stockOnly && !container.isDemo() &&
            (type == DocType.CASH_SALE || type == DocType.INVOICE)

    /**
     * The stockLoading guard stops overlapping refreshes. A failed fetch leaves the previous stock
     * or onSo map unchanged.
     */
    fun refreshStock() {
        if (container.isDemo() || stockLoading) return
        stockLoading = true
        viewModelScope.launch {
            container.repository.stockBalances().onSuccess { stock = it }
            // 已过账但未开单的销售订单数量，用来算可售 = 结存 − 已订
            container.repository.soOutstanding().onSuccess { onSo = it }
            stockLoading = false
        }
    }

    /** 各商品在销售订单上未出的数量。 */
    var onSo by mutableStateOf<Map<String, Double>>(emptyMap())
        private set

    /**
     * This block sits after stock, stockLoading and onSo are declared, so those state holders
     * exist before refreshStock writes to them.
     */
    init {
        refreshStock()
    }

    /** 给换单位用的商品资料（基准单位）。 */
    private val itemCache = mutableStateMapOf<String, StockItem>()

    /** 可售 = 结存 − 销售订单未出；null = 不管库存。 */
    fun availableOf(item: StockItem): Double? {
        // Example: a stock balance of 10 with 3 outstanding on sales orders gives 7. If the live
        // onSo map has no entry, it falls back to the item's own onSo, then to 0.
        val have = stockOf(item) ?: return null
        return have - (onSo[item.code] ?: item.onSo ?: 0.0)
    }

    /** 这张单可选的来源类型。 */
    val transferTypes: List<String>
        get() = when {
            // Demo mode and sales-order-locked documents never offer transfers. Other document
            // types get none unless their preference is on.
            container.isDemo() || linesLocked -> emptyList()
            type == DocType.SALES_ORDER && container.prefs.transferSo -> listOf("QT")
            type == DocType.INVOICE && container.prefs.transferIv     -> listOf("QT", "SO", "DO")
            else -> emptyList()
        }

    val itemSearch: Boolean get() = container.prefs.itemSearch

    val hasTransfer: Boolean get() = lines.any { it.isTransfer }
    val hasTyped: Boolean get() = lines.any { !it.isTransfer }
    val mixText: String get() = if (hasTransfer)
        tr("这张单的商品是从 AutoCount 单据转来的，不能再加其他商品。请另开一张单。",
            "The items on this document are transferred from AutoCount documents, so no other items can be added. Please make another document.")
    else
        tr("这张单已有手动加入的商品，转单的商品要另开一张单（或先移除这些商品）。",
            "This document already has items added by hand: transfer into a new document (or remove these items first).")

    suspend fun transferSources(t: String): Result<List<XferDoc>> {
        // Source documents are listed per customer, so a customer must be chosen first.
        val c = customer ?: return Result.failure(Exception(tr("请先选择客户", "Please select the customer first")))
        return container.repository.transferSources(t, c.code)
    }

    /** 来源单据的行，扣掉已在这张单上的数量；没剩下的行不列出。 */
    suspend fun transferLines(doc: XferDoc): Result<List<XferLine>> =
        container.repository.transferLines(doc).map { list ->
            list.mapNotNull { l ->
                val onDoc = lines.filter { it.fromType == doc.type && it.fromNo == doc.docNo && it.fromSeq == l.seq }
                    .sumOf { it.qty.toDoubleOrNull() ?: 0.0 }
                (l.remaining - onDoc).takeIf { it > 1e-9 }?.let { l.copy(remaining = it) }
            }
        }

    /** 把选取的来源单据行加进来；同一来源行已在单上则叠加数量。 */
    fun addTransfer(doc: XferDoc, picks: List<Pair<XferLine, Double>>) {
        // Refuses the whole batch when hand-added lines exist, keeping the two kinds of line
        // apart.
        if (hasTyped) { error = mixText; return }
        val take = picks.filter { it.second > 0 }
        for ((l, want) in take) {
            // A source line is identified by type, document number and seq together. A second pick
            // of the same source line merges into the existing row.
            val idx = lines.indexOfFirst { it.fromType == doc.type && it.fromNo == doc.docNo && it.fromSeq == l.seq }
            if (idx < 0) {
                // The tax code comes from the source line and is matched against the loaded codes
                // ignoring case. With no match, the rate is 0 and the code is empty.
                val tax = taxCodes.find { it.code.equals(l.taxCode, ignoreCase = true) }
                lines.add(LineDraft(
                    key = nextKey++, itemCode = l.itemCode, description = l.description, uom = l.uom,
                    qty = plain(want), price = "%.2f".format(Locale.US, l.unitPrice),
                    discount = l.discountFor(want).takeIf { it > 0.0 }?.let { plain(it) } ?: "",
                    taxRate = tax?.rate ?: 0.0, taxCode = tax?.code.orEmpty(),
                    fromType = doc.type, fromNo = doc.docNo, fromSeq = l.seq, fromMax = l.remaining
                ))
            } else {
                val cur = lines[idx]
                val newQty = (cur.qty.toDoubleOrNull() ?: 0.0) + want
                // fromMax, the ceiling validate checks against, is what is on this line plus what
                // the source still has left (transferLines already took this line's qty off).
                val newMax = (cur.qty.toDoubleOrNull() ?: 0.0) + l.remaining
                // 数量变了，折扣按新的总数量重新取
                lines[idx] = cur.copy(
                    qty = plain(newQty),
                    discount = l.discountFor(newQty).takeIf { it > 0.0 }?.let { plain(it) } ?: "",
                    fromMax = newMax
                )
            }
        }
        // Counts only picks with a positive quantity, so a batch of all zeros shows no notice.
        if (take.isNotEmpty()) notice = tr("已从 ${doc.docNo} 转入 ${take.size} 项", "${take.size} item(s) transferred from ${doc.docNo}")
        // Caches item masters for every picked code, including zero picks. These masters are what
        // unitsOf and setUnit rely on.
        cacheItems(picks.map { it.first.itemCode })
    }

    fun chooseCustomer(c: Customer) {
        // Same code: the customer object is replaced to pick up fresh details, and the lines are
        // kept.
        if (customer?.code == c.code) { customer = c; return }
        // Transferred lines belong to the previous customer's source documents, so they are
        // dropped when the customer changes. Hand-added lines stay.
        if (lines.any { it.isTransfer }) {   // 换了客户：移出来自先前客户单据的商品
            lines.removeAll { it.isTransfer }
            notice = tr("已移除从原客户单据转来的商品", "Items transferred from the previous customer's documents were removed")
        }
        customer = c
    }

    /** 商品结存；null = 不管库存的商品或没有资料。 */
    fun stockOf(item: StockItem): Double? {
        // Items without stock control return null, which callers read as "do not check". The live
        // balance map wins over the balance stored on the item.
        if (!item.stockControl) return null
        return stock[item.code] ?: item.balance
    }

    /** 本单上这个商品的总数量（按基准单位换算）。 */
    fun qtyOnDoc(code: String) = lines.filter { it.itemCode == code }.sumOf { (it.qty.toDoubleOrNull() ?: 0.0) * it.unitFactor }

    /** 这行可换的售出单位；不能换时为空。 */
    fun unitsOf(line: LineDraft): List<ItemUom> {
        // Empty when multi-UOM is off, or the line is transferred, serial-numbered or locked. It
        // is also empty until cacheItems has loaded the item's master.
        if (!container.prefs.multiUom || line.isTransfer || line.hasSerial || linesLocked) return emptyList()
        return itemCache[line.itemCode]?.units().orEmpty()
    }

    /** 换售出单位：带出该单位的价格和换算率，再检查库存。 */
    fun setUnit(key: Long, u: String) {
        val idx = lines.indexOfFirst { it.key == key }
        if (idx < 0) return
        val cur = lines[idx]
        // A line whose master is not cached cannot change unit; the call just returns.
        val master = itemCache[cur.itemCode] ?: return
        // Example: base unit rate 1 and a carton rate of 12 give unitFactor 12, so 2 cartons count
        // as 24 base units in qtyOnDoc. The coerceAtLeast keeps a zero base rate from dividing by
        // zero.
        val sel = master.inUnit(u)
        // 换算 = 所选单位费率 / 基准单位费率
        lines[idx] = cur.copy(uom = sel.uom, price = "%.2f".format(Locale.US, sel.price),
            unitFactor = sel.uomRate / master.uomRate.coerceAtLeast(1e-9))
        if (!stockOnly) return
        val onHand = stockOf(master) ?: return
        val total = qtyOnDoc(cur.itemCode)
        // The unit change has already been written, so a shortage here only shows an error and
        // does not undo it.
        if (total > onHand + 1e-9) error = tr(
            "${cur.description} 库存不够：要 ${plain(total)} ${master.uom}，库存 ${plain(onHand)} ${master.uom}",
            "${cur.description}: not enough stock: need ${plain(total)} ${master.uom}, in stock ${plain(onHand)} ${master.uom}")
    }

    /** Caches item master for the given codes and syncs each line's unit factor to its
     *  chosen UOM (factor 1 means not yet set). */
    private fun cacheItems(missing: List<String>) {
        viewModelScope.launch {
            missing.forEach { code ->
                val item = container.repository.itemByCode(code) ?: return@forEach
                itemCache[code] = item
            }
            // Only replace a factor-1 line whose UOM differs from the item's base UOM,
            // so an already set factor isn't overwritten.
            lines.toList().forEach { ln ->
                val item = itemCache[ln.itemCode] ?: return@forEach
                if (ln.unitFactor != 1.0 || item.uom.equals(ln.uom, true)) return@forEach
                val rate = item.units().firstOrNull { it.uom.equals(ln.uom, true) }?.rate ?: return@forEach
                // Finds the live row by key, so a line removed in the meantime is skipped.
                val idx = lines.indexOfFirst { it.key == ln.key }
                // For example, a unit rate of 12 over a base uomRate of 1 gives 12; the 1e-9 floor
                // keeps a zero base rate from dividing by zero.
                if (idx >= 0) lines[idx] = lines[idx].copy(unitFactor = rate / item.uomRate.coerceAtLeast(1e-9))
            }
        }
    }

    /** 数量超过结存的商品说明（"DO" 转来的行不算）。 */
    private fun shortages(bal: Map<String, Double>): List<String> {
        // Lines transferred from "DO" documents are left out. Each item is summed in base units
        // across its lines, and items missing from bal are skipped.
        return lines.filter { it.fromType != "DO" }
            .groupBy { it.itemCode }
            .mapNotNull { (code, ls) ->
                val on = bal[code] ?: return@mapNotNull null
                // Example: lines of 3 pieces and 1 box of 12 need 15. Against a balance of 10, the
                // item is listed.
                val need = ls.sumOf { (it.qty.toDoubleOrNull() ?: 0.0) * it.unitFactor }
                if (need > on + 1e-9) "${ls.first().description}: ${tr("要 ${plain(need)}，库存 ${plain(on)}",
                    "need ${plain(need)}, in stock ${plain(on)}")}" else null
            }
    }
    private fun shortageText(list: List<String>) =
        tr("库存不够（已设定有货才能卖）：\n", "Not enough stock (Sell only items in stock is on):\n") + list.joinToString("\n")

    fun addItem(picked: StockItem) {
        if (linesLocked) { error = tr("商品按销售订单 $fromSo，不能加减。", "Items come from Sales Order $fromSo and cannot be changed."); return }
        if (hasTransfer) { error = mixText; return }   // 商品来自 AutoCount 单据，不能手加
        // The cached master has scanUnit cleared, so later unit changes price and convert against
        // the base unit.
        val master = picked.copy(scanUnit = "")   // 基准单位：换单位时价格/费率按它算
        itemCache[master.code] = master
        val scanUnit = picked.scanUnit
        // A scanned barcode may name a pack unit. In that case the line starts in that unit
        // instead of the base one.
        val item = master.inUnit(scanUnit.ifBlank { master.uom })
        val unitFactor = item.uomRate / master.uomRate.coerceAtLeast(1e-9)
        if (stockOnly) {
            val onHand = stockOf(master)
            // Checks whether one more of the chosen unit would go over stock. Example: 10 on hand
            // and 9 on the document, adding a box of 12 gives 21 > 10, so it is rejected.
            if (onHand != null && qtyOnDoc(item.code) + unitFactor > onHand + 1e-9) {
                error = tr("${item.description} 库存不够（库存 ${plain(onHand)} ${master.uom}）",
                    "${item.description}: not enough stock (in stock ${plain(onHand)} ${master.uom})")
                return
            }
        }
        // 同一商品 + 同一单位的手加行：数量 +1
        val idx = lines.indexOfFirst { it.itemCode == item.code && it.uom.equals(item.uom, true) && !it.isTransfer }
        if (idx >= 0) {
            val cur = lines[idx]
            val newQty = (cur.qty.toDoubleOrNull() ?: 0.0) + 1.0
            lines[idx] = cur.copy(qty = plain(newQty))
            return
        }
        // Tax rate and code come from the item's tax code, matched ignoring case. With no match,
        // the rate is 0 and the code is empty.
        val tax = taxCodes.find { it.code.equals(item.taxCode, ignoreCase = true) }
        lines.add(LineDraft(
            key = nextKey++,
            itemCode = item.code,
            description = item.description,
            uom = item.uom,
            qty = "1",
            price = "%.2f".format(Locale.US, item.price),
            taxRate = tax?.rate ?: 0.0,
            taxCode = tax?.code.orEmpty(),
            hasSerial = item.hasSerial,
            unitFactor = unitFactor,
        ))
    }

    /**
     * An unknown key is ignored, so updates to a line removed in the meantime are dropped.
     */
    fun updateLine(updated: LineDraft) {
        val idx = lines.indexOfFirst { it.key == updated.key }
        if (idx >= 0) lines[idx] = updated
    }

    fun removeLine(key: Long) {
        lines.removeAll { it.key == key }
    }

    fun clearError() { error = null }

    fun clearNotice() { notice = null }

    fun showError(msg: String) { error = msg }

    /** 按条码加商品；扫描进行中不接受新的扫描。 */
    fun addByScan(code: String) {
        // The scanning flag is cleared only after the lookup finishes, so rapid repeat scans in
        // the meantime are dropped.
        if (scanning) return
        scanning = true
        viewModelScope.launch {
            container.repository.findItemByCode(code)
                .onSuccess { item ->
                    error = null
                    addItem(item)
                    if (error == null) {
                        val u = item.scanUnit.ifBlank { item.uom }
                        // Shows the merged line's total quantity in the scanned unit, not just the
                        // 1 added.
                        val qty = lines.firstOrNull { it.itemCode == item.code && it.uom.equals(u, true) }?.qty ?: "1"
                        notice = tr("已添加：${item.description} × $qty $u",
                            "Added: ${item.description} × $qty $u")
                    }
                }
                .onFailure { error = it.message ?: tr("找不到条码 $code", "Barcode $code not found") }
            scanning = false
        }
    }

    private fun applyDraft(d: SalesDoc) {
        // The customer is rebuilt from the stored code and name only. Other customer fields stay
        // at their defaults.
        if (d.customerCode.isNotBlank()) customer = Customer(d.customerCode, d.customerName)
        fromSo = d.fromSo
        // An unparsable stored date falls back to today instead of failing the load.
        date = try { LocalDate.parse(d.docDate) } catch (_: Throwable) { LocalDate.now() }
        ref = d.ref
        remark = d.remark
        lines.clear()
        d.lines.forEach { line ->
            lines.add(LineDraft(
                key = nextKey++,
                itemCode = line.itemCode,
                description = line.description,
                uom = line.uom,
                qty = plain(line.qty),
                price = "%.2f".format(Locale.US, line.unitPrice),
                discount = if (line.discount > 0) plain(line.discount) else "",
                taxRate = line.taxRate,
                taxCode = line.taxCode,
                hasSerial = line.hasSerial || line.serials.isNotEmpty(),
                serials = line.serials,
                unitFactor = line.unitFactor,
                fromType = line.fromType, fromNo = line.fromNo, fromSeq = line.fromSeq, fromMax = line.fromMax))
        }
        // Loads item masters so that restored lines can change units.
        cacheItems(d.lines.map { it.itemCode })
    }

    /** 按商品资料重新带出手加行的税码和税率。 */
    private suspend fun refreshTax() {
        // Covers a reopened draft whose refresh runs before the first init coroutine has loaded
        // the tax codes.
        if (taxCodes.isEmpty()) taxCodes = container.repository.taxCodes()
        // Iterates over a snapshot because updateLine replaces elements of lines. Transferred
        // lines keep the tax from their source line.
        for (draft in lines.toList().filterNot { it.isTransfer }) {
            // Items that can no longer be found keep their stored tax.
            val item = container.repository.findItemByCode(draft.itemCode).getOrNull() ?: continue
            val tax = taxCodes.find { it.code.equals(item.taxCode, ignoreCase = true) }
            // The live row, so edits made while the item was looked up stay.
            lines.firstOrNull { it.key == draft.key }?.let { updateLine(it.copy(taxRate = tax?.rate ?: 0.0, taxCode = tax?.code.orEmpty())) }
        }
    }

    /**
     * Totals and document lines come from the same mapped list, so they always agree. With no
     * customer, code and name are empty strings.
     */
    private fun buildDoc(): SalesDoc {
        val c = customer
        val linesDoc = lines.map { it.toLine() }
        return linesDoc.totals().let { t ->
            SalesDoc(docType = type, docDate = date.toString(),
                customerCode = c?.code.orEmpty(), customerName = c?.name.orEmpty(),
                ref = ref.trim(), remark = remark.trim(), lines = linesDoc,
                subtotal = t.subtotal, taxTotal = t.tax, total = t.total, fromSo = fromSo)
        }
    }

    /**
     * Shares the saving flag with save, so a draft save and a document save never run at once.
     */
    fun saveDraft() {
        if (saving) return
        // Unlike isDirty, a chosen customer alone is enough to allow a draft.
        if (customer == null && lines.isEmpty() && ref.isBlank() && remark.isBlank()) {
            error = tr("没有内容可以储存", "Nothing to save"); return
        }
        saving = true
        viewModelScope.launch {
            container.repository.saveDraft(buildDoc().copy(draftId = draftId))
                .onSuccess { draftId = it.draftId; draftSaved = true; container.notifyDocsChanged() }
                .onFailure { error = it.message ?: tr("储存失败", "Save failed") }
            saving = false
        }
    }

    /**
     * The delete result is not checked. draftDeleted and the change notice follow regardless.
     */
    fun deleteDraft() {
        val id = draftId
        if (id.isBlank()) return
        viewModelScope.launch {
            container.repository.deleteDraft(id)
            container.notifyDocsChanged()
            draftDeleted = true
        }
    }

    fun validate(): Boolean {
        val c = customer
        val docLines = lines.map { it.toLine() }
        // Only transferred lines have a fromNo, so only they are checked against fromMax, with a
        // small tolerance for floating point.
        val overTransfer = docLines.firstOrNull { it.fromNo.isNotBlank() && it.qty > it.fromMax + 1e-9 }
        // The checks run in order and the first one that fails sets the message, so the most basic
        // problems are reported first.
        error = when {
            c == null -> tr("请选择客户", "Please select a customer")
            docLines.isEmpty() -> tr("请至少添加一项商品", "Please add at least one item")
            docLines.any { it.qty <= 0 } -> tr("数量必须大于 0", "Quantity must be greater than 0")
            docLines.any { it.unitPrice < 0 } -> tr("单价不能是负数", "Price cannot be negative")
            // 行金额不能为负：折扣不能超过金额
            docLines.any { it.lineSubtotal < 0 } -> tr("折扣不能大于金额", "Discount cannot exceed amount")
            hasTransfer && hasTyped -> mixText   // 转单的商品不能和手加的商品混在一张单
            // 转单数量不能超过来源单据剩下的数量
            overTransfer != null -> tr(
                "${overTransfer.description}：数量不能超过 ${overTransfer.fromNo} 剩下的 ${plain(overTransfer.fromMax)}",
                "${overTransfer.description}: quantity cannot be more than the ${plain(overTransfer.fromMax)} left on ${overTransfer.fromNo}")
            // 转单的行不要求选序号
            serialEnabled && !linesLocked && docLines.any { it.hasSerial && it.serials.isEmpty() && it.fromNo.isBlank() } ->
                tr("有序号的商品请先选择序号 (S/N)", "Please pick the serial numbers (S/N) of serial-numbered items")
            // The count must match the quantity exactly. Example: quantity 3 with 2 serials fails.
            docLines.any { it.serials.isNotEmpty() && it.serials.size.toDouble() != it.qty } ->
                tr("序号数量要和数量一样", "The number of serial numbers must equal the quantity")
            // Uses the cached stock map. save fetches balances again before creating the document.
            stockOnly && shortages(stock).isNotEmpty() ->
                shortageText(shortages(stock))
            else -> null
        }
        // Also requires c != null, so callers get a non-null customer whenever this returns true.
        return error == null && c != null
    }

    fun save(payments: List<PaymentLine>? = null) {
        // The pass is read and cleared first, so it is used up even if this save stops or fails.
        val passed = creditPassed; creditPassed = false   // 放行只用一次
        if (saving || !validate()) return
        // 现金销售一键收款：单笔付清现金 → 原样；单笔无参考号 → 记下收款方式；其他 → 开发票并带收款
        var doc = buildDoc()
        if (type == DocType.CASH_SALE && payments != null) {
            // A single payment counts as paying in full when it is within half a cent of the
            // total. Example: 24.996 against 25.00 qualifies.
            val oneMethod = payments.size == 1 && abs(payments[0].amount - doc.total) < 0.005
            val pm = payMethods.find { it.code == payments.firstOrNull()?.method }
            // Full cash payment leaves the cash sale as it is. A single non-cash payment with no
            // reference only records the method. Anything else becomes an invoice carrying the
            // payments.
            doc = when {
                oneMethod && pm?.isCash == true -> doc
                oneMethod && payments[0].ref.isBlank() ->
                    doc.copy(payMethod = payments[0].method)
                else -> doc.copy(docType = DocType.INVOICE, payments = payments)
            }
        }
        // saving is set only after validate passes, so a failed validation leaves the form
        // editable.
        saving = true
        viewModelScope.launch {
            // 有货才能卖：保存前重新取结存再检查
            if (stockOnly) {
                // If the fetch fails, the shortage check runs on the previously cached balances.
                container.repository.stockBalances().onSuccess { stock = it }
                val list = shortages(stock)
                if (list.isNotEmpty()) { error = shortageText(list); saving = false; return@launch }
            }
            // Runs only with credit control on, a customer code and one of the three document
            // types. doc.docType here may already be INVOICE because of the payment mapping above.
            if (creditControl && !passed && doc.customerCode.isNotBlank() && (doc.docType == DocType.INVOICE || doc.docType == DocType.SALES_ORDER || doc.docType == DocType.CASH_SALE)) {
                // A document still typed as a cash sale is checked with amount 0. Invoices and
                // sales orders pass their total.
                val amt = if (doc.docType == DocType.CASH_SALE) 0.0 else doc.total
                // A failed credit-check call yields null, and the save goes ahead.
                val ck = container.repository.creditCheck(doc.customerCode, doc.docType, amt).getOrNull()
                if (ck != null && ck.problem) {
                    val kind = when {
                        // A suspended customer or action 1 blocks the save, action 2 needs an
                        // admin, and anything else is only a warning.
                        ck.suspended || ck.action == 1 -> 1
                        ck.action == 2 -> 2
                        else -> 0
                    }
                    // The payments are kept in the prompt so that creditContinue or creditApprove
                    // can repeat the same save.
                    creditPrompt = CreditPrompt(ck, kind, payments); saving = false; return@launch
                }
            }
            // The username comes from the current session. It is empty if no session is stored or
            // reading it throws.
            val user = try { container.session.session.firstOrNull()?.username } catch (_: Throwable) { null } ?: ""
            container.repository.createDoc(doc.copy(createdBy = user))
                .onSuccess {
                    // Draft deletion runs only after the document is created, and its result is
                    // not checked.
                    if (draftId.isNotBlank()) container.repository.deleteDraft(draftId)   // 草稿已成单，删除
                    savedDoc = it.docType to it.docNo
                }
                .onFailure { error = it.message ?: tr("保存失败", "Save failed") }
            saving = false
        }
    }
}
