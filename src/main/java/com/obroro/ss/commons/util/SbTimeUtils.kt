/*
 * Provides date helpers built on System.currentTimeMillis, SimpleDateFormat and Calendar: week-age
 * checks, UTC timestamp formatting, and calendar-day comparison. isSameDayAsToday delegates to
 * isSameDay(Date, Date), which wraps both dates in Calendars and delegates to isSameDay(Calendar,
 * Calendar), so all day equality is decided in one place.
 */
package com.obroro.ss.commons.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SbTimeUtils {

    /**
     * Fixed spans of 86,400,000 ms and 604,800,000 ms, so daylight-saving shifts are ignored.
     */
    const val ONE_DAY_IN_MS = 24L * 60L * 60L * 1000L
    const val ONE_WEEK_IN_MS = 7L * 24L * 60L * 60L * 1000L


  /**
   * Divides by 3600, so 5400 seconds gives 1.5 hours.
   */
  fun secondsInHours(seconds: Double): Double {
    val secondsInHour = 60.0 * 60.0;
    val hours = seconds/secondsInHour
    return hours
  }


  fun oneWeekAgo(): Date {
    val time = Date(System.currentTimeMillis() - ONE_WEEK_IN_MS)
    return time
  }

  fun isDateOlderThanAWeek(time: Date): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    // The comparison is strict, so a date exactly one week old gives false, and a future date
    // gives a negative difference and also false.
    val older = (currentTimeMillis - time.time) > ONE_WEEK_IN_MS
    return older
  }

  fun dateAsString(date: Date): String {

    val datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe, so it is
    // never shared.
    val simpleDateFormat = SimpleDateFormat(datePattern, Locale("en_US_POSIX"))
    val defaultTZ = TimeZone.getTimeZone("UTC")
    // The 'Z' in the pattern is a quoted literal, so the output is a true UTC stamp only because
    // the zone is set to UTC here.
    simpleDateFormat.setTimeZone(defaultTZ)

    val dateAsString = simpleDateFormat.format(date)
    return dateAsString
  }

  fun currentDateAsString(): String {
    val now = Date()
    val dateAsString = dateAsString(now)
    return dateAsString
  }

  fun isSameDayAsToday(date: Date?): Boolean {
    var result = false
    if (date != null) {
      val today = Date()
      result = SbTimeUtils.isSameDay(today, date)
    }
    return result
  }

  fun isSameDay(day1: Date?, day2: Date?): Boolean {

    var result = true
    if (day1 == null || day2 == null) {
      result = false
    } else {
      // Calendar.getInstance uses the device's default time zone, so days are compared in local
      // time, unlike dateAsString's UTC. For example, 23:30 and 00:30 local count as different
      // days.
      val calendar1 = Calendar.getInstance()
      calendar1.time = day1
      val calendar2 = Calendar.getInstance()
      calendar2.time = day2

      result = SbTimeUtils.isSameDay(calendar1, calendar2)
    }

    return result

  }

  fun isSameDay(cal1: Calendar?, cal2: Calendar?): Boolean {
    var result = true
    if (cal1 == null || cal2 == null) {
      result = false
    } else if (cal1.get(Calendar.ERA) != cal2.get(Calendar.ERA) ||
      cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR) ||
      cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
      result = false
    } else {
      result = true
    }

    return result

  }
}
