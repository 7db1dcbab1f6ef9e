package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

/** A code with its display name (locations, agents). */
@Serializable
data class CodeName(val code: String, val name: String)
