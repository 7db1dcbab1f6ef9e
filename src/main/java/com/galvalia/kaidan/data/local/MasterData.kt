/*
 * Holds a kotlinx-serializable snapshot of customer, stock item, tax code, payment method,
 * location and agent lists, together with a sync timestamp.
 */
package com.galvalia.kaidan.data.local

import com.galvalia.kaidan.data.model.CodeName
import com.galvalia.kaidan.data.model.Customer
import com.galvalia.kaidan.data.model.PayMethod
import com.galvalia.kaidan.data.model.StockItem
import com.galvalia.kaidan.data.model.TaxCodeInfo
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds with an empty
 * list or set, null, false or zero. Because denied is a Set, repeated entries collapse into one.
 */
@Serializable
data class MasterData(
    val syncedAt: Long = 0,
    val customers: List<Customer> = emptyList(),
    val items: List<StockItem> = emptyList(),
    val cashCustomer: Customer? = null,
    val taxCodes: List<TaxCodeInfo> = emptyList(),
    val serialSupported: Boolean = false,
    val payMethods: List<PayMethod> = emptyList(),
    val locations: List<CodeName> = emptyList(),
    val agents: List<CodeName> = emptyList(),
    val denied: Set<String> = emptySet(),
)
