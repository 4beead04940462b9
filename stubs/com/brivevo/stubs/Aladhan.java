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
import java.time.format.DateTimeFormatter;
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

  // The service's method ids for the methods the app asks for; no method given means 3.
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
      int id = Integer.parseInt(q.getOrDefault("method", "3"));
      CalculationMethod method = method(id);
      CalculationParameters parameters = method.getParameters();
      boolean hanafi = "1".equals(q.get("school"));
      parameters.madhab = hanafi ? Madhab.HANAFI : Madhab.SHAFI;
      JSONObject meta = new JSONObject().put("latitude", latitude).put("longitude", longitude)
          .put("timezone", zone.getId()).put("school", hanafi ? "HANAFI" : "STANDARD")
          .put("method", new JSONObject().put("id", id).put("name", method.name()));
      for (int day = 1; day <= month.lengthOfMonth(); day++) {
        LocalDate date = month.atDay(day);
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
