/*
 * Holds a serializable backup payload of status fields, a series, named integer counters and sales
 * documents.
 */
package com.galvalia.kaidan.data.local

import com.galvalia.kaidan.data.model.SalesDoc
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that omits any of them.
 */
@Serializable
data class BackupData(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String = "",
    val series: String = "",
    val counters: Map<String, Int> = emptyMap(),
    val docs: List<SalesDoc> = emptyList(),
    val keyOk: Boolean = false
)
