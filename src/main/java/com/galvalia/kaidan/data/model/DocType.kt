/*
 * Document kinds with bilingual labels. Each constant's serialized name matches its apiCode.
 * subLabel passes the same pair to tr as label but in reverse order, and only CASH_SALE may be
 * issued without a customer.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.tr
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DocType(private val zh: String, private val en: String, val apiCode: String) {
    @SerialName("CS")
    CASH_SALE("现金销售", "Cash Sale", "CS"),

    @SerialName("IV")
    INVOICE("发票", "Invoice", "IV"),

    @SerialName("SO")
    SALES_ORDER("销售订单", "Sales Order", "SO"),

    @SerialName("OR")
    RECEIPT("收款", "Receipt", "OR");

    val label: String get() = tr(zh, en)
    val subLabel: String get() = tr(en, zh)
    /** Label of the list screen's "new" button. */
    val fabLabel: String get() = tr("新建$zh", "New $en")

    /** 除现金销售外，其他单据都必须选择客户 */
    val requiresCustomer: Boolean get() = this != CASH_SALE
}
