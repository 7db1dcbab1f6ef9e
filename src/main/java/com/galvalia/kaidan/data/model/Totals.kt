package com.galvalia.kaidan.data.model

/** Computed subtotal, tax and total. */
data class Totals(val subtotal: Double, val tax: Double, val total: Double)
