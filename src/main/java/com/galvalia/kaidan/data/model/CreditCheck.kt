/*
 * Holds one document's credit figures for a customer and derives from them whether the document
 * should be flagged. The limit and overdue checks, together with the suspend flag, feed problem.
 * text() turns each true check into one line, appends any extra message, and joins the lines with
 * newlines.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

/** AutoCount 信用检查结果 */
data class CreditCheck(
    val limit: Double,          // 信用额度 (≤0 = 无限)
    val overdueLimit: Double,   // 逾期额度 (≤0 = 无限)
    val balance: Double,        // 客户当前余额
    val overdue: Double,        // 当前逾期金额
    val pending: Double,        // 本机尚未上传的单据合计
    val amount: Double,         // 这张单的总金额
    val action: Int,            // 3 = 客户已被暂停
    val message: String         // 额外的提示文案
) {
    /**
     * A limit of 0 or less skips the check. Otherwise the sum of balance, pending and amount is
     * compared with the limit plus 0.005, so sub-cent rounding never flags. For example, with
     * limit 1000, balance 800, pending 150 and amount 50.004, the total is 1000.004, which is not
     * over.
     */
    val overLimit: Boolean get() = limit > 0.0 && balance + pending + amount > limit + 0.005
    /**
     * The same 0.005 tolerance applies here, so overdue 500.004 against overdueLimit 500 is not
     * flagged.
     */
    val overOverdue: Boolean get() = overdueLimit > 0.0 && overdue > overdueLimit + 0.005
    val suspended: Boolean get() = action == 3
    val problem: Boolean get() = suspended || overLimit || overOverdue

    /** 把所有问题拼成一段可读文案 */
    fun text(): String {
        val lines = mutableListOf<String>()
        if (suspended) {
            lines += tr("这个客户在 AutoCount 已被暂停 (Suspend)。", "This customer is suspended in AutoCount.")
        }
        if (overLimit) {
            val bal = Money.format(balance)
            // The pending part is shown only when pending is positive. The English text replaces
            // the Chinese word in this fragment, so both languages depend on it.
            val pend = Money.format(pending).takeIf { pending > 0.0 }?.let { " + 未上传 $it" } ?: ""
            lines += tr(
                "超出信用额度：欠款 $bal$pend + 本单 ${Money.format(amount)} = " +
                    "${Money.format(balance + pending + amount)}，额度 ${Money.format(limit)}。",
                "Over the credit limit: balance ${bal}${pend.replace("未上传", "not uploaded")}" +
                    " + this document ${Money.format(amount)} = " +
                    "${Money.format(balance + pending + amount)}, limit ${Money.format(limit)}.",
            )
        }
        if (overOverdue) {
            lines += tr(
                "逾期金额 ${Money.format(overdue)}，超过逾期额度 ${Money.format(overdueLimit)}。",
                "Overdue ${Money.format(overdue)}, more than the overdue limit ${Money.format(overdueLimit)}.",
            )
        }
        // message is added even when no check failed, so text() can be non-empty while problem is
        // false.
        if (message.isNotBlank()) lines += message
        return lines.joinToString("\n")
    }
}
