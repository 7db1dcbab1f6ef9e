/*
 * Names the reporting windows, each with a Chinese and an English label, and turns each window
 * into an inclusive date range counted back from a given day, which defaults to the system date.
 */
package com.galvalia.kaidan.ui.dashboard

import com.galvalia.kaidan.util.tr
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Reporting window. All windows end today. */
enum class Period(val zh: String, val en: String) {
    TODAY("今天", "Today"),
    YESTERDAY("昨天", "Yesterday"),
    WEEK("这星期", "This week"),
    MONTH("这个月", "This month"),
    M3("3个月", "3 months"),
    M6("半年", "6 months"),
    Y1("1年", "1 year");

    val label: String get() = tr(zh, en)

    /** Inclusive date range, ending today. */
    fun range(today: LocalDate = LocalDate.now()): ClosedRange<LocalDate> = when (this) {
        TODAY -> today..today
        YESTERDAY -> today.minusDays(1)..today.minusDays(1)
        // On a Monday the week is just today, and on a Thursday it starts three days back.
        WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))..today
        MONTH -> today.withDayOfMonth(1)..today
        // The extra day keeps the window from reaching the same day-of-month: on the 15th, it
        // starts on the 16th.
        M3 -> today.minusMonths(3).plusDays(1)..today
        M6 -> today.minusMonths(6).plusDays(1)..today
        Y1 -> today.minusYears(1).plusDays(1)..today
    }
}
