package com.galvalia.kaidan.data.repo

import com.galvalia.kaidan.data.model.Customer

internal suspend fun GatewaySalesRepository.searchCustomersMatching(query: String): List<Customer> {
        val q = query.trim()
        return master().customers
            .asSequence()
            .filter { q.isEmpty() || it.code.contains(q, ignoreCase = true) || it.name.contains(q, ignoreCase = true) || it.phone.contains(q) }
            .take(200).toList()
    }
