/*
 * Filters master customers by the trimmed query over code and name (case-insensitive) and phone; a
 * blank query matches everyone, capped at 200.
 */
package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.Customer

internal suspend fun GatewaySalesRepository.filterCustomers(query: String): List<Customer> {
    val q = query.trim()
    return master().customers.filter {
        q.isEmpty() || it.code.contains(q, true) || it.name.contains(q, true) || it.phone.contains(q)
    }.take(200)
}
