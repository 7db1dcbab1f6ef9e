/*
 * Formats dates and times for display with fixed English patterns; epoch-millisecond overloads
 * convert through the device's default time zone first.
 */
package com.galvalia.kaidan.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Dates shown as dd/MM/yyyy, times as h:mm am/pm. */
object Dates {
    private val DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH)
    private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    fun date(d: LocalDate): String = d.format(DATE)
    /**
     * Only the first ten characters are parsed, so a timestamp string keeps just its date;
     * unparseable input comes back unchanged, and null or blank gives an empty string.
     */
    fun date(iso: String?): String = if (iso.isNullOrBlank()) "" else runCatching {
        LocalDate.parse(iso.take(10)).format(DATE)
    }.getOrDefault(iso)

    /**
     * Lowercasing turns the AM/PM marker into am/pm.
     */
    fun time(t: LocalDateTime): String = t.format(TIME).lowercase(Locale.ENGLISH)

    fun dateTime(t: LocalDateTime): String = "${t.format(DATE)} ${time(t)}"
    fun dateTime(ms: Long): String =
        dateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()))
    fun dateOf(ms: Long): String =
        date(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate())

    fun now(): String = dateTime(LocalDateTime.now())
}
