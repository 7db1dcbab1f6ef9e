/*
 * Builds a credit check for one customer and one document amount. It combines three sources: the
 * customer's limits and block fields read from debtors, balance and overdue taken from an aging
 * table cached on the repository, and the total of this device's unsynced invoices.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.CreditCheck
import com.galvalia.kaidan.data.model.DocType
import com.galvalia.kaidan.util.tr
import kotlinx.serialization.json.JsonObject

internal class CreditCheckBlock(
    private val type: DocType,
    private val repository: GatewaySalesRepository,
    private val customerCode: String,
    private val amount: Double,
) {
    suspend operator fun invoke(): CreditCheck {
        // 读客户信用 + 销售单据阻断字段
        val p = when (type) { DocType.SALES_ORDER -> "SO"; DocType.CASH_SALE -> "CS"; else -> "IV" }
        // Single quotes are doubled, so a code like O'K becomes O''K inside the filter. If no
        // debtor row comes back, an ApiException is thrown.
        val d = repository.rowsOf(repository.gw.get("debtors", filters = mapOf(
            "filter" to "AccNo eq '${customerCode.replace("'", "''")}'",
            "fields" to "AccNo,CreditLimit,OverdueLimit,${p}BlockStatus,${p}BlockMessage",
            "pageSize" to "1"))).firstOrNull()
            ?: throw ApiException(tr("找不到客户 $customerCode", "Customer $customerCode not found"))
        // 逾期/余额优先用 60 秒内的缓存
        val now = System.currentTimeMillis()
        // The aging map is shared through repository.agingCache and reused while it is under 60000
        // ms old. Otherwise the whole DebtorAging table is fetched again and stored, keyed by
        // upper-cased AccNo.
        val aging = repository.agingCache?.takeIf { now - it.first < 60_000 }?.second
            ?: ((repository.gw.service("DebtorAging") as? JsonObject)?.let { a -> repository.arr(a, "rows") } ?: emptyList())
                .associate { repository.str(it, "AccNo").uppercase() to (repository.num(it, "Balance") to repository.num(it, "TotalOverDue")) }
                .also { repository.agingCache = now to it }
        // A customer missing from the aging table counts as 0.0 balance and 0.0 overdue.
        val (balance, overdue) = aging[customerCode.uppercase()] ?: (0.0 to 0.0)
        // 本机未同步的发票
        val pending = repository.store.docs().docs
            .filter { it.isPending || it.isFailed }.filterNot { it.voided }
            .filter { it.customerCode.equals(customerCode, true) && it.docType == DocType.INVOICE }
            .sumOf { it.total }
        return CreditCheck(
            creditLimit = repository.num(d, "CreditLimit"), overdueLimit = repository.num(d, "OverdueLimit"),
            balance = balance, totalOverdue = overdue, pendingTotal = pending,
            docTotal = amount, blockStatus = repository.num(d, "${p}BlockStatus").toInt(),
            blockMessage = repository.str(d, "${p}BlockMessage"))
    }
}
