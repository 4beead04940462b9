package com.dalravia.adhan.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeComponents {

  public final int hours;
  public final int minutes;
  public final int seconds;

  /**
   * Splits fractional hours into parts, flooring each; 5.5 gives 5 h 30 m 0 s. NaN or infinite
   * input returns null rather than components.
   */
  public static TimeComponents fromDouble(double time) {
    if (Double.isInfinite(time) || Double.isNaN(time)) {
      return null;
    }

    double hours = Math.floor(time);
    double minutes = Math.floor((time - (hours)) * 60.0);
    double seconds = Math.floor((time - (hours + minutes / 60.0)) * 60.0 * 60.0);

    return new TimeComponents((int) hours, (int) minutes, (int) seconds);
  }

  private TimeComponents(int hours, int minutes, int seconds) {
    this.hours = hours;
    this.minutes = minutes;
    this.seconds = seconds;
  }

  public Date dateComponents(DateComponents c) {
    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    
    cal.set(Calendar.YEAR, c.year);
    cal.set(Calendar.MONTH, c.month - 1);
    cal.set(Calendar.DAY_OF_MONTH, c.day);
    
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, minutes);
    cal.set(Calendar.SECOND, seconds);
    // Hours are added, not set, so 24 or more, or a negative value, rolls into the next or
    // previous UTC day.
    cal.add(Calendar.HOUR_OF_DAY, hours);
    cal.set(Calendar.MILLISECOND, 0);
    
    return cal.getTime();
  }
}
