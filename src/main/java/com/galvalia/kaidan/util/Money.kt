package com.galvalia.kaidan.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/** RM amounts: kept to 2-decimal precision (HALF_UP). */
object Money {
    /**
     * NaN and infinities become 0.0; BigDecimal.valueOf avoids binary noise, so 2.675 rounds to
     * 2.68.
     */
    fun round2(value: Double): Double =
        if (value.isInfinite() || value.isNaN()) 0.0
        else BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()

    /**
     * Locale.US keeps "," grouping and "." decimals whatever the device locale, e.g. 1,234.50.
     */
    fun format(value: Double): String = String.format(Locale.US, "%,.2f", value)

    /** Two decimals without grouping, e.g. 1234.50 (fit for an amount field). */
    fun format2(value: Double): String = String.format(Locale.US, "%.2f", value)

    fun rm(value: Double): String = "RM ${format(value)}"
}

/** Number display: integers plain, decimals minimal. */
fun Double.plain(): String =
    if (isInfinite() || isNaN()) "0"
    else if (this % 1.0 == 0.0) this.toLong().toString()
    else BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

/** The same, in the call form the screens use: plain(x). */
@JvmName("plainOf")
fun plain(x: Double): String = x.plain()
