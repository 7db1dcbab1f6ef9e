/*
 * Holds one sale document's header fields and total, plus its item lines as SaleLine entries.
 */
package com.galvalia.kaidan.data.model

data class SaleRow(
    val docType: String,
    val docNo: String,
    val docDate: String,
    val location: String,
    val agent: String,
    val total: Double,
    val lines: List<SaleLine>
)
