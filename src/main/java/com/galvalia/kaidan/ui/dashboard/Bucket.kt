package com.galvalia.kaidan.ui.dashboard

/** One bucket of a trend: a label and an amount. */
data class Bucket(val label: String, val amount: Double)
