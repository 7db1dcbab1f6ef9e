package com.galvalia.kaidan.util

import java.math.BigDecimal

/** Number display: integers plain, decimals minimal. */
fun Double.plain(): String =
    if (isInfinite() || isNaN()) "0"
    else if (this % 1.0 == 0.0) this.toLong().toString()
    else BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

/** The same, in the call form the screens use: plain(x). */
@JvmName("plainOf")
fun plain(x: Double): String = x.plain()
