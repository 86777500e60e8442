package com.obroro.ss.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class SbTimeUtilsTest {

  private static Date at(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month, day, hour, minute, second);
    return calendar.getTime();
  }

  /** Same day: the same calendar date in the device's zone, whatever the hour, not a year apart. */
  @Test
  public void dayAndWeekRules() {
    SbTimeUtils time = SbTimeUtils.INSTANCE;
    Date morning = at(2024, Calendar.JANUARY, 31, 0, 0, 1);
    assertTrue(time.isSameDay(morning, at(2024, Calendar.JANUARY, 31, 23, 59, 59)));
    assertFalse(time.isSameDay(at(2024, Calendar.JANUARY, 30, 23, 59, 59), morning));
    assertFalse(time.isSameDay(morning, at(2025, Calendar.JANUARY, 31, 0, 0, 1)));
    assertFalse(time.isSameDay(morning, (Date) null));
    assertFalse(time.isSameDayAsToday(null));
    // The firmware reminder waits until the last one is more than a week old.
    long weekAgo = System.currentTimeMillis() - SbTimeUtils.ONE_WEEK_IN_MS;
    assertTrue(time.isDateOlderThanAWeek(new Date(weekAgo - 60000)));
    assertFalse(time.isDateOlderThanAWeek(new Date(weekAgo + 60000)));
  }
}
