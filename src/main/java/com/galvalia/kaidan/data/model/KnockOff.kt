package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

// ─── KNOCKOFF MODEL ─────────────────────────────────────

@Serializable
data class KnockOff(
    val docType: String = "RI",
    val docNo: String = "",
    val docDate: String = "",
    val total: Double = 0.0,
    val outstanding: Double = 0.0,
    val amount: Double = 0.0,
)
