/*
 * Serializable customer record. CASH is a shared default that sets only code and name.
 */
package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val code: String,
    val name: String,
    val address: String = "",
    val phone: String = "",
) {
    companion object {
        val CASH = Customer("CASH", "现金客户 Cash Customer")
    }
}
