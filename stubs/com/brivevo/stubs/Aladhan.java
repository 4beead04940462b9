package com.brivevo.stubs;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the api.aladhan.com monthly calendar (GET /v1/calendar/{year}/{month}?latitude,
 * longitude, method, school, timezonestring, iso8601): each day computed with the adhan library.
 */
final class Aladhan {
  private static final String[] NAMES = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

  // With no method given the service takes the authority of the region holding the place: rows of
  // {method id, south, north, west, east}, smaller regions first; elsewhere Muslim World League (3).
  private static final double[][] REGIONS = {
    {9, 28.5, 30.2, 46.5, 48.5},   // Kuwait
    {10, 24.4, 26.2, 50.7, 51.7},  // Qatar
    {16, 22.6, 26.1, 51.5, 56.4},  // United Arab Emirates
    {5, 22, 31.7, 24.7, 34.9},     // Egypt
    {4, 12, 32.2, 34.9, 55.7},     // Saudi Arabia and Yemen: Umm al-Qura
    {1, 5.9, 37.1, 60.8, 92.7},    // Pakistan, India, Bangladesh: Karachi
    {11, -11, 7.5, 95, 141.1},     // Singapore, Malaysia, Indonesia
    {2, -56, 84, -170, -30},       // the Americas: ISNA
  };

  private static int nearest(double latitude, double longitude) {
    for (double[] r : REGIONS) if (latitude >= r[1] && latitude <= r[2] && longitude >= r[3] && longitude <= r[4]) return (int) r[0];
    return 3;
  }

  // The service's method ids for the methods the app asks for.
  private static CalculationMethod method(int id) {
    switch (id) {
      case 1: return CalculationMethod.KARACHI;
      case 2: return CalculationMethod.NORTH_AMERICA;
      case 3: return CalculationMethod.MUSLIM_WORLD_LEAGUE;
      case 4: return CalculationMethod.UMM_AL_QURA;
      case 5: return CalculationMethod.EGYPTIAN;
      case 9: return CalculationMethod.KUWAIT;
      case 10: return CalculationMethod.QATAR;
      case 11: return CalculationMethod.SINGAPORE;
      case 16: return CalculationMethod.DUBAI;
      default: throw new IllegalArgumentException("unknown method");
    }
  }

  static void calendar(HttpExchange x) throws Exception {
    Matcher path = Pattern.compile("/v1/calendar/(\\d{4})/(\\d{1,2})").matcher(x.getRequestURI().getPath());
    Map<String, String> q = Hosts.query(x);
    JSONArray rows = new JSONArray();
    try {
      if (!path.matches()) throw new IllegalArgumentException("unknown endpoint");
      YearMonth month = YearMonth.of(Integer.parseInt(path.group(1)), Integer.parseInt(path.group(2)));
      double latitude = Double.parseDouble(q.get("latitude")), longitude = Double.parseDouble(q.get("longitude"));
      if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new IllegalArgumentException("coordinates");
      ZoneId zone = ZoneId.of(q.getOrDefault("timezonestring", "UTC"));
      int id = q.containsKey("method") ? Integer.parseInt(q.get("method")) : nearest(latitude, longitude);
      CalculationMethod method = method(id);
      CalculationParameters parameters = method.getParameters();
      boolean hanafi = "1".equals(q.get("school"));
      parameters.madhab = hanafi ? Madhab.HANAFI : Madhab.SHAFI;
      JSONObject meta = new JSONObject().put("latitude", latitude).put("longitude", longitude)
          .put("timezone", zone.getId()).put("school", hanafi ? "HANAFI" : "STANDARD")
          .put("method", new JSONObject().put("id", id).put("name", method.name()));
      for (int day = 1; day <= month.lengthOfMonth(); day++) {
        LocalDate date = month.atDay(day);
        // Umm al-Qura's isha is 90 minutes after maghrib, 120 in Ramadan (Hijri month 9).
        if (id == 4) parameters.ishaInterval = HijrahDate.from(date).get(ChronoField.MONTH_OF_YEAR) == 9 ? 120 : 90;
        PrayerTimes times = new PrayerTimes(new Coordinates(latitude, longitude),
            new DateComponents(date.getYear(), date.getMonthValue(), day), parameters);
        Date[] at = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
        JSONObject timings = new JSONObject();
        // Each time carries its row's date, as the service writes it (an isha past midnight too).
        for (int i = 0; i < at.length; i++) {
          ZonedDateTime local = at[i].toInstant().atZone(zone);
          timings.put(NAMES[i], date + "T" + local.format(DateTimeFormatter.ofPattern("HH:mm:ssXXX")));
        }
        rows.put(new JSONObject().put("timings", timings).put("meta", meta)
            .put("date", new JSONObject().put("gregorian", new JSONObject()
                .put("date", date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))))));
      }
    } catch (Exception e) {
      Hosts.json(x, 400, new JSONObject().put("code", 400).put("status", "BAD_REQUEST").put("data", String.valueOf(e.getMessage())));
      return;
    }
    Hosts.json(x, 200, new JSONObject().put("code", 200).put("status", "OK").put("data", rows));
  }
}
