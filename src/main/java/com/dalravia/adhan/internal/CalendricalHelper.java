package com.dalravia.adhan.internal;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

class CalendricalHelper {

  static double julianDay(int year, int month, int day) {
    return julianDay(year, month, day, 0);
  }

  /**
   * Fields are read in UTC; seconds and milliseconds are dropped.
   */
  static double julianDay(Date date) {
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    cal.setTime(date);
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH) + 1;
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);

    return julianDay(year, month, day, hour + (minute / 60.0));
  }

  /**
   * January and February count as months 13 and 14 of the prior year, and B is the Gregorian
   * century correction. Example: 2000-01-01 at 12 h gives 2451545.0.
   */
  static double julianDay(int year, int month, int day, double hours) {
    int updatedYear = (month > 2) ? year : year - 1;
    int updatedMonth = (month > 2) ?  month : month + 12;
    double updatedDay = day + (hours / 24.0);

    int A = updatedYear / 100;
    int B = 2 - A + A / 4;

    int i0 = (int) (365.25 * (updatedYear + 4716));
    int i1 = (int) (30.6001 * (updatedMonth + 1));

    return i0 + i1 + updatedDay + B - 1524.5;
  }

  /**
   * Centuries of 36525 days since 2451545.0.
   */
  static double julianCentury(double julianDay) {
    return (julianDay - 2451545.0) / 36525.0;
  }
}
