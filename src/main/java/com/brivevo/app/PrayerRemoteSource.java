/*
 * Downloads monthly prayer timetables from the AlAdhan calendar API, checks each response closely,
 * and keeps a per-day cache in shared preferences that is laid over the offline times. refresh
 * decides whether the cache still covers yesterday through two days ahead for the current
 * settings. If not, a background thread fetches each month needed, parses it with parseCalendar,
 * and stores the merged days only if the saved settings still match. apply and day read one cached
 * date, add the user's minute offsets and check the order. Shared static fields are guarded by the
 * class lock, and cache is volatile so other threads see the latest replacement.
 */
package com.brivevo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerRemoteSource {
  /**
   * Application context; only the first init call sets it.
   */
  private static Context app;
  /**
   * Holds profile, latitude, longitude, fetchedAt and days keyed by yyyy-MM-dd. It is replaced as
   * a whole rather than edited, so readers take one local reference.
   */
  private static volatile JSONObject cache = new JSONObject();
  /**
   * busy marks a download in flight; attempted is the wall-clock start of the last download and
   * spaces attempts at least 30 seconds apart.
   */
  private static boolean busy;
  private static long attempted;

  /**
   * KEYS and REMOTE are parallel: index i pairs a stored key with the API timing name. Their order
   * is the chronological order every later check enforces.
   */
  private static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
  private static final String[] REMOTE = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};

  public static synchronized void init(Context context) {
    // Returns early after the first call, so the cache is loaded from preferences only once.
    if (app != null) {
      return;
    }
    app = context.getApplicationContext();
    try {
      // If the stored text is not valid JSON, the empty initial cache stays in place.
      cache = new JSONObject(app.getSharedPreferences("prayer_source", 0).getString("cache", "{}"));
    } catch (Exception ignored) {
      // A damaged source cache is replaced by the next successful refresh.
    }
  }

  /**
   * Builds the key that ties cached data to settings, such as AUTO|HANAFI|Asia/Riyadh. A change of
   * method, Asr school or time zone makes the cache stop matching.
   */
  private static String profile(PrayerSettings settings) {
    return (settings.json.optBoolean("autoMethod")
        ? "AUTO" : settings.json.optString("method"))
        + "|" + settings.json.optString("asr")
        + "|" + settings.json.optString("timezone");
  }

  /**
   * Rejects when online source is off or the profile differs. Otherwise it accepts only if the
   * cached point lies within 0.5 km. Missing cached coordinates default to 999, which never
   * passes.
   */
  private static boolean matches(JSONObject data, PrayerSettings settings) {
    if (!settings.json.optBoolean("onlineSource", true)
        || !profile(settings).equals(data.optString("profile"))) return false;
    double lat = settings.json.optDouble("latitude");
    double lon = settings.json.optDouble("longitude");
    double cachedLat = data.optDouble("latitude", 999);
    double cachedLon = data.optDouble("longitude", 999);
    double dLat = Math.toRadians(lat - cachedLat);
    double dLon = Math.toRadians(lon - cachedLon);
    // Flat-earth approximation in radians times a 6371 km radius. A pure 0.004 degree latitude
    // shift gives about 0.445 km and matches, while 0.0045 degrees gives about 0.50004 km and does
    // not.
    double a = dLat * dLat + Math.pow(dLon * Math.cos(Math.toRadians(lat)), 2);
    return 6371 * Math.sqrt(a) <= .5;
  }

  /**
   * Turns a stored method name into the numeric method parameter sent in the URL and compared in
   * responses. Any other name, MUSLIM_WORLD_LEAGUE included, becomes 3.
   */
  private static int methodId(String method) {
    switch (method) {
      case "UMM_AL_QURA": return 4;
      case "EGYPTIAN": return 5;
      case "KARACHI": return 1;
      case "NORTH_AMERICA": return 2;
      case "DUBAI": return 16;
      case "KUWAIT": return 9;
      case "QATAR": return 10;
      case "SINGAPORE": return 11;
      default: return 3;
    }
  }

  /**
   * Builds one day's times purely from the cache, with a date string like 2024-03-09 (calendar
   * month plus one).
   */
  public static JSONObject day(PrayerSettings settings, Calendar day) throws JSONException {
    JSONObject out = new JSONObject().put("date", String.format(Locale.US, "%04d-%02d-%02d",
        day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    apply(settings, day, out);
    // Returns null when apply found no matching cached day, leaving callers to use offline times.
    if (!out.optString("source").equals("aladhan")) return null;
    // Duha starts duhaOffset minutes after sunrise and ends zawalOffset minutes before dhuhr; with
    // sunrise at 06:00 and the default 15, duha begins at 06:15.
    out.put("duha", out.getLong("sunrise")
        + settings.json.optInt("duhaOffset") * 60000L)
        .put("duhaEnd", out.getLong("dhuhr")
        - settings.json.optInt("zawalOffset") * 60000L);
    return out;
  }

  /**
   * Lays cached source times for out's date over out. The day argument is not read; the lookup
   * uses out's date string.
   */
  public static void apply(PrayerSettings settings, Calendar day, JSONObject out)
      throws JSONException {
    JSONObject data = cache;
    JSONObject days = data.optJSONObject("days");
    String date = out.getString("date");
    JSONObject source = matches(data, settings) && days != null ? days.optJSONObject(date) : null;
    // Preset to offline, so an early return or a thrown order error leaves out marked as offline.
    out.put("source", "offline").put("sourceMethod", PrayerRegion.method(settings));
    if (source == null) return;
    JSONObject offsets = settings.json.getJSONObject("offsets");
    int method = source.optInt("methodId");
    boolean ramadan = false;
    for (String key : KEYS) {
      long milliseconds = source.getLong(key);
      // For method id 4, isha follows the ramadan setting. In on mode isha becomes maghrib plus
      // 120 minutes, in off mode maghrib plus 90. In auto mode the source isha stays, and ramadan
      // is flagged when the gap is at least 110 minutes, as with maghrib 18:00 and isha 20:00.
      if (key.equals("isha") && method == 4) {
        String mode = settings.json.optString("ramadan");
        // The && binds tighter than ||, so this reads as on, or auto with the wide gap.
        ramadan = mode.equals("on") || mode.equals("auto")
            && source.getLong("isha") - source.getLong("maghrib") >= 110 * 60000L;
        if (!mode.equals("auto")) milliseconds = source.getLong("maghrib")
            + (ramadan ? 120L : 90L) * 60000L;
      }
      // Adds the user's per-key offset in minutes; sunrise has its own offset too.
      out.put(key, milliseconds + offsets.optInt(key) * 60000L);
    }
    long previous = 0;
    // Offsets can reorder times, so each must be strictly later than the one before; a failure
    // throws before the source is marked aladhan.
    for (String key : KEYS) {
      long milliseconds = out.getLong(key);
      if (milliseconds <= previous) throw new JSONException("unordered source times");
      previous = milliseconds;
    }
    out.put("ramadanAdjustment", ramadan).put("source", "aladhan")
        .put("sourceMethod", source.getString("methodName"))
        .put("sourceMethodId", method)
        .put("sourceUpdated", data.optLong("fetchedAt"));
  }

  /**
   * Starts at most one background download and stores done to run when it ends.
   */
  public static synchronized void refresh(Context context, PrayerSettings settings, Runnable done) {
    init(context);
    if (!settings.json.optBoolean("confirmed") || !settings.json.optBoolean("onlineSource", true)) {
      return;
    }
    // While a download runs, a new callback replaces the pending one instead of starting another
    // fetch.
    if (busy) {
      if (done != null) listener = done;
      return;
    }
    long now = System.currentTimeMillis();
    // The cache counts as current only if it matches, is under 24 hours old, and holds every day
    // from offset -1 to 2.
    boolean current = matches(cache, settings) && now - cache.optLong("fetchedAt") < 86400000L;
    JSONObject days = cache.optJSONObject("days");
    for (int offset = -1; offset <= 2 && current; offset++) {
      Calendar day = PrayerCalculator.day(settings, now, offset);
      current = days != null && days.has(String.format(Locale.US, "%04d-%02d-%02d",
          day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
    }
    if (current || now - attempted < 30000) return;
    attempted = now;
    busy = true;
    listener = done;
    Context appContext = app;
    PrayerSettings request;
    try {
      // A JSON round-trip copy, so the thread works from a fixed snapshot of the settings.
      request = new PrayerSettings(new JSONObject(settings.json.toString()));
    } catch (Exception e) {
      busy = false;
      return;
    }
    new Thread(() -> {
      boolean ok = false;
      try {
        JSONObject fresh = new JSONObject().put("profile", profile(request))
            .put("latitude", request.json.getDouble("latitude"))
            .put("longitude", request.json.getDouble("longitude"))
            .put("fetchedAt", System.currentTimeMillis());
        JSONObject rows = new JSONObject();
        // The four days usually fall in one or two months; the set removes duplicates and keeps
        // their order.
        Set<String> months = new LinkedHashSet<>();
        for (int offset = -1; offset <= 2; offset++) {
          Calendar day = PrayerCalculator.day(request, System.currentTimeMillis(), offset);
          months.add(day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1));
        }
        for (String month : months) {
          // Reloads the saved settings before each request and stops if location or profile has
          // changed since the start.
          if (!matches(fresh, PrayerSettings.load(appContext))) {
            throw new IOException("settings changed");
          }
          String url = "https://api.aladhan.com/v1/calendar/" + month
              + "?latitude=" + request.json.getDouble("latitude")
              + "&longitude=" + request.json.getDouble("longitude")
              + "&school=" + (request.json.optString("asr").equals("HANAFI") ? 1 : 0)
              + "&timezonestring=" + URLEncoder.encode(request.json.getString("timezone"), "UTF-8");
          if (!request.json.optBoolean("autoMethod")) {
            url += "&method=" + methodId(request.json.getString("method"));
          }
          // Asks for ISO 8601 timestamps, which parseCalendar requires.
          JSONObject payload = get(url + "&iso8601=true");
          JSONObject next = parseCalendar(payload, request, month);
          Iterator<String> keys = next.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            rows.put(key, next.getJSONObject(key));
          }
        }
        // Stamps fetchedAt again so the 24-hour freshness window starts when all months have
        // arrived.
        fresh.put("days", rows).put("fetchedAt", System.currentTimeMillis());
        PrayerSettings latest = PrayerSettings.load(appContext);
        // Saves only if the settings still match, and uses a synchronous commit; the in-memory
        // cache changes only after that save succeeds.
        ok = matches(fresh, latest)
            && appContext.getSharedPreferences("prayer_source", 0).edit()
                .putString("cache", fresh.toString()).commit();
        if (ok) cache = fresh;
      } catch (Exception ignored) {
        // Times fall back to the offline calculation.
      } finally {
        Runnable next;
        // Clears busy and takes the pending callback under the class lock, so a refresh arriving
        // now either sets a listener taken here or starts a new download.
        synchronized (PrayerRemoteSource.class) {
          busy = false;
          next = listener;
          listener = null;
        }
        if (ok) {
          PrayerScheduler.schedule(appContext);
          BrivevoWidget.updateAll(appContext);
        }
        // The callback runs on this background thread, not the caller's.
        if (next != null) next.run();
      }
    }, "prayer-source").start();
  }

  /**
   * Pending completion callback, set and cleared only under the class lock.
   */
  private static Runnable listener;

  /**
   * Checks one month's API response against the expected YYYY/M month and the request, and returns
   * epoch times per prayer keyed by yyyy-MM-dd. Any mismatch throws, so a bad month leaves the
   * cache unchanged.
   */
  public static JSONObject parseCalendar(JSONObject data, PrayerSettings request, String expected)
      throws Exception {
    String[] parts = expected.split("/");
    int requestedYear = Integer.parseInt(parts[0]);
    int requestedMonth = Integer.parseInt(parts[1]);
    if (requestedMonth < 1 || requestedMonth > 12) throw new IOException("invalid month");
    Calendar month = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    month.clear();
    month.set(requestedYear, requestedMonth - 1, 1);
    // Month length comes from a UTC calendar, giving 29 for 2024/2, and the response must hold
    // exactly that many rows.
    int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
    JSONArray rows = data.getJSONArray("data");
    if (data.optInt("code") != 200 || rows.length() != length) {
      throw new IOException("incomplete calendar");
    }
    JSONObject result = new JSONObject();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.getJSONObject(index);
      JSONObject meta = row.getJSONObject("meta");
      JSONObject method = meta.getJSONObject("method");
      JSONObject timings = row.getJSONObject("timings");
      JSONObject clean = new JSONObject();
      String gregorian = row.getJSONObject("date").getJSONObject("gregorian").getString("date");
      if (!gregorian.matches("[0-9]{2}-[0-9]{2}-[0-9]{4}")) {
        throw new IOException("invalid date");
      }
      String[] dateParts = gregorian.split("-");
      // Turns the API's DD-MM-YYYY into YYYY-MM-DD, so 09-03-2024 becomes 2024-03-09.
      String date = dateParts[2] + "-" + dateParts[1] + "-" + dateParts[0];
      if (!date.startsWith(String.format(Locale.US, "%04d-%02d-",
          requestedYear, requestedMonth)) || result.has(date)) {
        throw new IOException("wrong or duplicate date");
      }
      // Echoed coordinates must lie within 0.001 degrees of the request on each axis.
      if (Math.abs(meta.getDouble("latitude") - request.json.getDouble("latitude")) > .001
          || Math.abs(meta.getDouble("longitude") - request.json.getDouble("longitude")) > .001) {
        throw new IOException("wrong coordinates");
      }
      String zone = meta.getString("timezone");
      if (!java.util.Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) {
        throw new IOException("invalid zone");
      }
      // A different zone ID is accepted only if it has the same rules as the requested zone.
      if (!zone.equals(request.json.getString("timezone"))
          && !TimeZone.getTimeZone(zone).hasSameRules(
              TimeZone.getTimeZone(request.json.getString("timezone")))) {
        throw new IOException("wrong zone");
      }
      if (!meta.getString("school").equals(request.json.optString("asr")
          .equals("HANAFI") ? "HANAFI" : "STANDARD")) {
        throw new IOException("wrong school");
      }
      int id = method.getInt("id");
      // Ids outside 0 to 99 fail; when a method was chosen explicitly, the echoed id must equal
      // methodId of it.
      if (id < 0 || id > 99 || !request.json.optBoolean("autoMethod")
          && id != methodId(request.json.getString("method"))) {
        throw new IOException("wrong method");
      }
      long previous = 0;
      for (int prayer = 0; prayer < KEYS.length; prayer++) {
        String value = timings.getString(REMOTE[prayer]);
        if (!value.matches(date + "T[0-9]{2}:[0-9]{2}:[0-9]{2}(Z|[+-][0-9]{2}:[0-9]{2})")) {
          throw new IOException("invalid ISO time");
        }
        // SimpleDateFormat's Z needs +0300 rather than +03:00, so +03:00 becomes +0300 and Z
        // becomes +0000.
        String parsed = value.endsWith("Z")
            ? value.substring(0, value.length() - 1) + "+0000"
            : value.substring(0, value.length() - 3) + value.substring(value.length() - 2);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setLenient(false);
        long time = format.parse(parsed).getTime();
        // Only isha may fall past midnight: if it is not after maghrib, a day is added before the
        // order check.
        if (prayer == KEYS.length - 1 && time <= previous) time += 86400000L;
        if (time <= previous) throw new IOException("unordered times");
        previous = time;
        clean.put(KEYS[prayer], time);
      }
      String name = method.getString("name");
      // The method name is kept for display and must be 1 to 200 characters.
      if (name.isEmpty() || name.length() > 200) throw new IOException("invalid method name");
      clean.put("methodId", id).put("methodName", name);
      result.put(date, clean);
    }
    return result;
  }

  /**
   * Fetches and parses one JSON document, treating any status other than 200 as failure.
   */
  private static JSONObject get(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    // Redirects are not followed, so a redirect response fails the 200 check.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "Brivevo-Prayer/1");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("source unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] block = new byte[8192];
        int read;
        while ((read = input.read(block)) != -1) {
          // Checked before writing, so the buffer never exceeds 524288 bytes.
          if (output.size() + read > 524288) throw new IOException("calendar too large");
          output.write(block, 0, read);
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      connection.disconnect();
    }
  }
}
