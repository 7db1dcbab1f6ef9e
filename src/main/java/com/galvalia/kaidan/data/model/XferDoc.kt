package com.galvalia.kaidan.data.model

/** A source transfer document (sales order, quotation or delivery order). */
data class XferDoc(
    val type: String,        // one of XferType.SO / QT / DO
    val docNo: String,
    val docKey: String,
    val docDate: String,
    val total: Double,
    val partly: Boolean = false,
)
