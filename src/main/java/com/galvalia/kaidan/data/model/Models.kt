/*
 * Aggregates document lines into totals and turns tax rates into display labels.
 */
package com.galvalia.kaidan.data.model

import com.galvalia.kaidan.util.Money
import com.galvalia.kaidan.util.tr

/**
 * Each column is summed over all lines first, then passed once through Money.round2.
 */
fun List<DocLine>.totals(): Totals {
    val sub = Money.round2(sumOf { it.lineSubtotal })
    val tax = Money.round2(sumOf { it.lineTax })
    val total = Money.round2(sumOf { it.lineTotal })
    return Totals(sub, tax, total)
}

/** 课税选项（税率 to 标签） */
val TAX_OPTIONS: List<Pair<Double, String>> = listOf(
    0.0 to "无税",
    5.0 to "SST 5%",
    6.0 to "SST 6%",
    8.0 to "SST 8%",
    10.0 to "SST 10%"
)

/**
 * Rates match options by exact equality; an unlisted rate like 7.0 yields "Tax 7.0%".
 */
fun taxLabel(rate: Double): String =
    if (rate == 0.0) tr("无税", "No Tax")
    else TAX_OPTIONS.firstOrNull { it.first == rate }?.second ?: tr("税 $rate%", "Tax $rate%")
