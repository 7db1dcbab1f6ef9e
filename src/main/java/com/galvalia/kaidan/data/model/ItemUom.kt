package com.galvalia.kaidan.data.model

import kotlinx.serialization.Serializable

/** One unit of an item: base units per 1 unit, its own price (0 = scale) and barcode. */
@Serializable
data class ItemUom(
    val uom: String,
    val rate: Double,
    val price: Double,
    val barcode: String,
)
