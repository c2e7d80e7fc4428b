package com.melnevio.domain

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Epoch-ms ↔ picker ("YYYY-MM-DD", "HH:MM") bridge for schedule times.
 */

private val DATE_REGEX = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")
private val TIME_REGEX = Regex("^(\\d{2}):(\\d{2})$")

/**
 * Combine a picker date ("YYYY-MM-DD") and time ("HH:MM") into epoch ms in [zoneId].
 * Returns null on any malformed input or an impossible wall-clock (e.g. Feb 30).
 */
fun parseLocalDateTime(dateStr: String, timeStr: String, zoneId: ZoneId = ZoneId.systemDefault()): Long? {
    // The anchored regexes require exact zero-padded fields, so "2024-1-5" or "9:30" return null.
    val dm = DATE_REGEX.matchEntire(dateStr) ?: return null
    val tm = TIME_REGEX.matchEntire(timeStr) ?: return null
    val (y, m, d) = dm.destructured
    val (hh, mm) = tm.destructured
    return try {
        val date = LocalDate.of(y.toInt(), m.toInt(), d.toInt())
        val time = LocalTime.of(hh.toInt(), mm.toInt())
        // In a DST gap the zone shifts the time forward; in an overlap the earlier offset is used.
        ZonedDateTime.of(date, time, zoneId).toInstant().toEpochMilli()
    } catch (e: DateTimeException) {
        null
    } catch (e: NumberFormatException) {
        null
    }
}

/**
 * Render an epoch-ms as "MM-DD HH:MM" in [zoneId].
 */
fun formatScheduleTime(epochMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
    val dateTime = Instant.ofEpochMilli(epochMs).atZone(zoneId)
    return "${dateTime.monthValue.pad2()}-${dateTime.dayOfMonth.pad2()} " +
        "${dateTime.hour.pad2()}:${dateTime.minute.pad2()}"
}

/**
 * Negative values are never padded; pad2 only handles two-digit non-negative fields.
 */
private fun Int.pad2(): String = if (this < 10) "0$this" else this.toString()
