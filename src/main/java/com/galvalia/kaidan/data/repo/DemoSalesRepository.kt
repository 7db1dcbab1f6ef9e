/*
 * Serves a SalesRepository entirely from memory. Customer and item lookups filter fixed lists,
 * while documents live in a mutable list that the constructor seeds and createDoc appends to.
 * Document numbers come from per-type counters, so seeded and later documents share one sequence
 * per type. A mutex guards the list and counters, and reads copy the list under the lock. Lookup
 * misses are returned as Result failures carrying an ApiException, not thrown.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.DocLine
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.data.model.LoginResponse
import com.galvalia.kaidan.data.model.SalesDoc
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.totals
import com.galvalia.kaidan.util.tr

import java.time.LocalDate

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offline demo backend. Works on seeded customers/items and an in-memory list
 * of documents; every call is slightly delayed.
 */
class DemoSalesRepository : SalesRepository {

    /**
     * Held around the counter bump plus append in createDoc and around reads of docs, so a read
     * never sees a half-updated list.
     */
    private val mutex = Mutex()

    private val customers = listOf(
        Customer.CASH,
        Customer("300-A001", "陈氏贸易 Tan Trading Sdn Bhd", "No 12, Jalan Bukit Indah, 81200 Johor Bahru", "07-332 1123"),
        Customer("300-B002", "Bintang Mart Enterprise", "Lot 5, Taman Molek, 81100 Johor Bahru", "07-351 8899"),
        Customer("300-K003", "Kedai Runcit Ah Seng", "23, Jalan Pasar, 83000 Batu Pahat", "07-431 2200"),
        Customer("300-M004", "Mega Supplies (M) Sdn Bhd", "Jalan Tun Razak, 50400 Kuala Lumpur", "03-2145 6600"),
        Customer("300-S005", "Syarikat Lim & Sons", "8, Jalan Merdeka, 75000 Melaka", "06-282 1188"),
    )

    private val items = listOf(
        StockItem("A001", "矿泉水 Mineral Water 500ml", "BTL", 1.20, "9556001000011"),
        StockItem("A002", "矿泉水 Mineral Water 1.5L", "BTL", 2.50, "9556001000028"),
        StockItem("B001", "白米 Beras Wangi 10kg", "BAG", 32.90, "9556002000017"),
        StockItem("B002", "食用油 Cooking Oil 5kg", "BTL", 29.50, "9556002000024"),
        StockItem("C001", "砂糖 Gula Pasir 1kg", "PKT", 2.85, "9556003000013"),
        StockItem("C002", "面粉 Tepung Gandum 1kg", "PKT", 3.20, "9556003000020"),
        StockItem("D001", "Milo 1kg", "TIN", 24.90, "9556004000019"),
        StockItem("D002", "3 合 1 咖啡 3-in-1 Coffee (30's)", "PKT", 16.80, "9556004000026"),
        StockItem("E001", "A4 打印纸 Copier Paper 80gsm", "REAM", 13.50, "9556005000015"),
        StockItem("E002", "服务费 Service Charge", "JOB", 50.00),
    )

    private val docs = mutableListOf<SalesDoc>()
    /**
     * Last number issued per type; nextNo updates it without locking itself, so calls after
     * construction go through mutex.
     */
    private val counters = mutableMapOf(
        DocType.CASH_SALE to 0,
        DocType.INVOICE to 0,
    )

    /**
     * Increments the type's counter and zero-pads it to six digits, e.g. the third invoice becomes
     * "<apiCode>-000003"; past 999999 padStart does not truncate, so the number grows to seven
     * digits.
     */
    private fun nextNo(type: DocType): String {
        val n = (counters[type] ?: 0) + 1
        counters[type] = n
        return "${type.apiCode}-${n.toString().padStart(6, '0')}"
    }

    init {
        // Seed a few documents dated today and the two previous days.
        val today = LocalDate.now()
        // Totals are derived from the lines here, so seeded documents carry the same figures
        // createDoc would compute.
        fun seed(type: DocType, date: LocalDate, c: Customer, lines: List<DocLine>, ref: String = "") {
            val t = lines.totals()
            docs += SalesDoc(type, nextNo(type), date.toString(), c.code, c.name, ref,
                lines = lines, subtotal = t.subtotal, taxTotal = t.tax, total = t.total)
        }
        // Call order fixes the numbers: this is cash sale 1, the next call is invoice 1, and
        // today's sale is cash sale 2.
        seed(DocType.CASH_SALE, today.minusDays(2), Customer.CASH, listOf(
            DocLine("A001", "矿泉水 Mineral Water 500ml", "BTL", 24.0, 1.20),
            DocLine("C001", "砂糖 Gula Pasir 1kg", "PKT", 5.0, 2.85),
        ))
        // customers[1] is the first non-cash customer, 300-A001.
        seed(DocType.INVOICE, today.minusDays(1), customers[1], listOf(
            DocLine("B001", "白米 Beras Wangi 10kg", "BAG", 10.0, 32.90, 9.0),
            DocLine("E002", "服务费 Service Charge", "JOB", 1.0, 50.00, taxRate = 8.0),
        ), ref = "PO-7781")
        seed(DocType.CASH_SALE, today, Customer.CASH, listOf(
            DocLine("D001", "Milo 1kg", "TIN", 2.0, 24.90),
        ))
    }

    override suspend fun login(username: String, password: String): Result<LoginResponse> {
        delay(600)
        // Any non-blank pair is accepted; the values are not checked against anything.
        return if (username.isNotBlank() && password.isNotBlank()) {
            // Tokens differ between calls only by the current millisecond timestamp.
            Result.success(LoginResponse("demo-token-${System.currentTimeMillis()}", username.trim().uppercase(), username.trim().uppercase()))
        } else {
            Result.failure(ApiException(tr("请输入用户名和密码", "Please enter user ID and password")))
        }
    }

    override suspend fun logout(): Result<Unit> = Result.success(Unit)

    override suspend fun searchCustomers(query: String): Result<List<Customer>> {
        delay(200)
        val q = query.trim()
        // A blank query returns every customer, including the cash customer.
        return Result.success(customers.filter {
            q.isEmpty() || it.code.contains(q, true) || it.name.contains(q, true)
        })
    }

    override suspend fun searchItems(query: String): Result<List<StockItem>> {
        delay(200)
        val q = query.trim()
        return Result.success(items.filter {
            q.isEmpty() || it.code.contains(q, true) || it.description.contains(q, true) ||
                (it.barcode.isNotEmpty() && it.barcode.contains(q))
        })
    }

    override suspend fun findItemByCode(code: String): Result<StockItem> {
        delay(150)
        val c = code.trim()
        // An exact barcode hit wins over a code match, so "a001" has no barcode hit, falls through
        // to the case-insensitive code check, and returns A001.
        val match = items.firstOrNull { it.barcode.isNotEmpty() && it.barcode == c }
            ?: items.firstOrNull { it.code.equals(c, ignoreCase = true) }
        return match?.let { Result.success(it) }
            ?: Result.failure(ApiException(tr("找不到条码 $c 对应的商品", "No item found for barcode $c")))
    }

    override suspend fun listDocs(type: DocType, query: String): Result<List<SalesDoc>> {
        delay(300)
        val q = query.trim()
        // Only the copy is taken under the lock, so filtering and sorting do not block createDoc.
        val list = mutex.withLock { docs.toList() }
            .filter { it.docType == type }
            .filter {
                q.isEmpty() || it.docNo.contains(q, true) || it.customerName.contains(q, true) ||
                    it.ref.contains(q, true)
            }
            .sortedByDescending { it.docNo }
        return Result.success(list)
    }

    override suspend fun getDoc(type: DocType, docNo: String): Result<SalesDoc> {
        delay(200)
        // Type and number must both match, and the number comparison is case-sensitive.
        val doc = mutex.withLock { docs.firstOrNull { it.docType == type && it.docNo == docNo } }
        return doc?.let { Result.success(it) }
            ?: Result.failure(ApiException(tr("找不到单据 $docNo", "Document $docNo not found")))
    }

    override suspend fun createDoc(doc: SalesDoc): Result<SalesDoc> {
        delay(700)
        // Totals are recomputed from the lines, so the subtotal, tax, total and docNo on the
        // incoming doc are replaced.
        val t = doc.lines.totals()
        // Numbering and appending share one locked block, so concurrent creates never receive the
        // same number.
        val saved = mutex.withLock {
            val created = doc.copy(
                docNo = nextNo(doc.docType),
                subtotal = t.subtotal,
                taxTotal = t.tax,
                total = t.total,
            )
            docs += created
            created
        }
        return Result.success(saved)
    }
}
