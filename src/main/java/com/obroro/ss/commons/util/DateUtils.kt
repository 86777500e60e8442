/*
 * Date helpers: calendar-day comparisons, adding or subtracting days, and whole-day or millisecond
 * differences between two dates. Comparisons use the default calendar and time zone.
 */
@file:JvmName("DateUtils")

package com.obroro.ss.commons.util

import java.util.Calendar
import java.util.Date

/**
 * Compares only the year and day of year and ignores the time: 23:00 and 01:00 on the same day
 * count as equal, so both this and isBeforeOrOn return true.
 */
fun isAfterOrOn(date1: Date?, date2: Date?): Boolean {
    val calendar = Calendar.getInstance()
    calendar.time = date1
    val year1 = calendar.get(Calendar.YEAR)
    val dayOfYear1 = calendar.get(Calendar.DAY_OF_YEAR)

    calendar.time = date2
    val year2 = calendar.get(Calendar.YEAR)
    val dayOfYear2 = calendar.get(Calendar.DAY_OF_YEAR)

    return if (year1 > year2) {
        true
    } else {
        year1 == year2 && dayOfYear1 >= dayOfYear2
    }
}

fun isBeforeOrOn(date1: Date?, date2: Date?): Boolean {
    val calendar = Calendar.getInstance()
    calendar.time = date1
    val year1 = calendar.get(Calendar.YEAR)
    val dayOfYear1 = calendar.get(Calendar.DAY_OF_YEAR)

    calendar.time = date2
    val year2 = calendar.get(Calendar.YEAR)
    val dayOfYear2 = calendar.get(Calendar.DAY_OF_YEAR)

    return if (year1 < year2) {
        true
    } else {
        year1 == year2 && dayOfYear1 <= dayOfYear2
    }
}

fun addDays(date: Date?, days: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = date
    calendar.add(Calendar.DATE, days)
    return calendar.time
}

fun subtractDays(date: Date?, days: Int): Date {
    return addDays(date, -days)
}

/**
 * Integer division truncates: a gap of 47 hours gives 1 day, and a negative gap rounds toward
 * zero.
 */
fun Date.noOfDaysFrom(date: Date): Int {
    val diff: Long = this.time - date.time
    // 86400000 ms per day
    return (diff / 86400000L).toInt()
}

fun Date.noOfMillisecondsFrom(date: Date): Int {
    val diff: Long = this.time - date.time
    return diff.toInt()
}
