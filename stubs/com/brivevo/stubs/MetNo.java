package com.brivevo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for api.met.no's locationforecast 2.0 compact (GET
 * /weatherapi/locationforecast/2.0/compact?lat&lon): 24 hourly steps from the current hour, a
 * clear sky whose temperature follows latitude and local solar hour.
 */
final class MetNo {
  /**
   * No User-Agent check and no Expires or Last-Modified headers, though api.met.no refuses
   * requests without an identifying User-Agent and sends both headers for caching.
   */
  static void forecast(HttpExchange x) throws Exception {
    Map<String, String> q = Hosts.query(x);
    if (!x.getRequestURI().getPath().equals("/weatherapi/locationforecast/2.0/compact")) {
      Hosts.fail(x, 404, "not found");
      return;
    }
    double lat, lon;
    try { lat = Double.parseDouble(q.get("lat")); lon = Double.parseDouble(q.get("lon")); }
    catch (Exception e) { lat = lon = Double.NaN; }
    if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
      Hosts.fail(x, 400, "lat and lon are required");
      return;
    }
    Instant hour = Instant.ofEpochMilli(System.currentTimeMillis()).truncatedTo(ChronoUnit.HOURS);
    JSONArray series = new JSONArray();
    for (int i = 0; i < 24; i++) {
      Instant at = hour.plus(i, ChronoUnit.HOURS);
      double solar = ((at.getEpochSecond() / 3600 % 24) + lon / 15 + 24) % 24;
      double temperature = Math.round((30 - Math.abs(lat) * .4 + 6 * Math.sin((solar - 9) * Math.PI / 12)) * 10) / 10.0;
      String symbol = solar >= 6 && solar < 18 ? "clearsky_day" : "clearsky_night";
      series.put(new JSONObject().put("time", at.toString()).put("data", new JSONObject()
          .put("instant", new JSONObject().put("details", new JSONObject().put("air_temperature", temperature)))
          .put("next_1_hours", new JSONObject().put("summary", new JSONObject().put("symbol_code", symbol)))));
    }
    Hosts.json(x, 200, new JSONObject().put("type", "Feature")
        .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)))
        .put("properties", new JSONObject().put("meta", new JSONObject().put("updated_at", hour.toString())
            .put("units", new JSONObject().put("air_temperature", "celsius"))).put("timeseries", series)));
  }
}
