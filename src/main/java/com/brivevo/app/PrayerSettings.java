/*
 * Validates and normalizes prayer settings from loose JSON into a fixed-shape json object, filling
 * defaults and throwing a JSONException named after the first bad field. load reads the stored
 * settings, falls back to all defaults when they fail validation, and runs two one-time
 * migrations, each recorded by a flag in the same preferences. save writes the object back and
 * refreshes the widget.
 */
package com.brivevo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerSettings {
  /**
   * Five prayers without sunrise; NAMES gives display labels in the same order.
   */
  public static final String[] KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
  public static final String[] NAMES = {
      "الفجر", "الظهر", "العصر", "المغرب", "العشاء"
  };
  public static final String[] VOICES = {
      "afasy", "nafees", "mansour", "mustafa", "silent"
  };
  public static final String[] METHODS = {
      "AUTO", "UMM_AL_QURA", "MUSLIM_WORLD_LEAGUE", "EGYPTIAN",
      "KARACHI", "DUBAI", "KUWAIT", "QATAR", "SINGAPORE", "NORTH_AMERICA"
  };
  public JSONObject json = new JSONObject();

  /**
   * Every field of input is optional; missing ones take defaults, while present but invalid ones
   * throw.
   */
  public PrayerSettings(JSONObject input) throws JSONException {
    json.put("version", 1)
        .put("confirmed", input.optBoolean("confirmed", false))
        .put("enabled", input.optBoolean("enabled", false));
    String city = input.optString("city", "الرياض").trim();
    if (city.length() < 1 || city.length() > 80) throw new JSONException("city");
    json.put("city", city);
    double lat = input.optDouble("latitude", 24.7136);
    double lon = input.optDouble("longitude", 46.6753);
    // Latitude is limited to 89 degrees either way, and NaN or infinite values are rejected.
    if (Double.isNaN(lat) || Double.isInfinite(lat) || Math.abs(lat) > 89
        || Double.isNaN(lon) || Double.isInfinite(lon) || Math.abs(lon) > 180) {
      throw new JSONException("coordinates");
    }
    json.put("latitude", lat).put("longitude", lon);
    String zone = input.optString("timezone", "Asia/Riyadh");
    if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(zone)) {
      throw new JSONException("timezone");
    }
    json.put("timezone", zone);
    String method = input.optString("method", "UMM_AL_QURA");
    // autoMethod defaults to true when no method is given or it is AUTO, and an explicit flag
    // overrides that.
    boolean autoMethod = input.optBoolean(
        "autoMethod", !input.has("method") || method.equals("AUTO"));
    if (!Arrays.asList(METHODS).contains(method)) {
      throw new JSONException("method");
    }
    // AUTO with autoMethod set to false is stored as UMM_AL_QURA; with autoMethod on, the region's
    // method for the zone is stored instead.
    if (method.equals("AUTO")) method = "UMM_AL_QURA";
    json.put("autoMethod", autoMethod)
        .put("method", autoMethod ? PrayerRegion.method(zone) : method)
        .put("onlineSource", input.optBoolean("onlineSource", true));
    String asr = input.optString("asr", "SHAFI");
    if (!asr.equals("SHAFI") && !asr.equals("HANAFI")) throw new JSONException("asr");
    json.put("asr", asr);
    String ramadan = input.optString("ramadan", "auto");
    if (!Arrays.asList("auto", "on", "off").contains(ramadan)) {
      throw new JSONException("ramadan");
    }
    json.put("ramadan", ramadan);
    json.put("duhaOffset", bounded(input, "duhaOffset", 15, 10, 30));
    json.put("zawalOffset", bounded(input, "zawalOffset", 10, 5, 20));
    json.put("reminderMinutes", bounded(input, "reminderMinutes", 5, 1, 15));
    String voice = input.optString("voice", "afasy");
    // The name ali_mulla is mapped to afasy before the list check, so stored settings with it
    // still load.
    if (voice.equals("ali_mulla")) voice = "afasy";
    if (!Arrays.asList(VOICES).contains(voice)) throw new JSONException("voice");
    json.put("voice", voice);
    JSONObject offsets = input.optJSONObject("offsets");
    JSONObject old = input.optJSONObject("prayers");
    JSONObject rows = new JSONObject();
    JSONObject tune = new JSONObject();
    // Default iqama minutes, in the same order as KEYS.
    int[] defaults = {20, 20, 20, 10, 20};
    for (int i = 0; i < KEYS.length; i++) {
      String key = KEYS[i];
      JSONObject oldRow = old == null ? null : old.optJSONObject(key);
      if (oldRow == null) oldRow = new JSONObject();
      JSONObject row = new JSONObject();
      row.put("iqama", bounded(oldRow, "iqama", defaults[i], 0, 120));
      row.put("adhan", oldRow.optBoolean("adhan", true));
      row.put("reminder", oldRow.optBoolean("reminder", true));
      row.put("atIqama", oldRow.optBoolean("atIqama", true));
      rows.put(key, row);
      // Per-prayer time offsets, each an integer from -30 to 30 minutes.
      tune.put(key, bounded(offsets == null ? new JSONObject() : offsets, key, 0, -30, 30));
    }
    // Sunrise gets an offset as well, used by the online source.
    tune.put("sunrise", bounded(offsets == null ? new JSONObject() : offsets, "sunrise", 0, -30, 30));
    json.put("prayers", rows).put("offsets", tune);
  }

  /**
   * Returns fallback when key is absent. It throws for a non-number, a fraction or a value out of
   * range, so 12.0 gives 12 and 12.5 throws.
   */
  private int bounded(JSONObject object, String key, int fallback, int minimum, int maximum)
      throws JSONException {
    if (!object.has(key)) return fallback;
    Object raw = object.get(key);
    if (!(raw instanceof Number)) throw new JSONException(key);
    double value = ((Number) raw).doubleValue();
    if (Double.isNaN(value) || value != Math.rint(value) || value < minimum || value > maximum) {
      throw new JSONException(key);
    }
    return (int) value;
  }

  public static synchronized PrayerSettings load(Context context) {
    // Makes sure the online source cache is loaded whenever settings are.
    com.brivevo.app.PrayerRemoteSource.init(context);
    android.content.SharedPreferences prefs =
        context.getSharedPreferences("prayer_times", 0);
    PrayerSettings settings;
    try {
      settings = new PrayerSettings(new JSONObject(prefs.getString("settings", "{}")));
    } catch (Exception ignored) {
      try {
        // Stored settings that fail validation are replaced by defaults; defaults that fail to
        // build would be a program error.
        settings = new PrayerSettings(new JSONObject());
      } catch (Exception defaultError) {
        throw new IllegalStateException(defaultError);
      }
    }
    // One-time change: an Asr iqama of exactly 15 becomes 20. The flag keeps a 15 the user picks
    // later from being changed again.
    if (!prefs.getBoolean("asrIqama20_v1", false)) {
      try {
        if (settings.row("asr").optInt("iqama") == 15) {
          settings.row("asr").put("iqama", 20);
        }
      } catch (JSONException reviewedDefault) {
        throw new IllegalStateException(reviewedDefault);
      }
      prefs.edit().putString("settings", settings.json.toString())
          .putBoolean("asrIqama20_v1", true).commit();
    }
    // One-time change: UMM_AL_QURA becomes the automatic regional method for the stored zone.
    if (!prefs.getBoolean("regional_method_v1", false)) {
      try {
        if (settings.json.optString("method").equals("UMM_AL_QURA")) {
          settings.json.put("autoMethod", true)
              .put("method", PrayerRegion.method(settings.json.optString("timezone")));
        }
      } catch (JSONException invalidStored) {
        throw new IllegalStateException(invalidStored);
      }
      prefs.edit().putString("settings", settings.json.toString())
          .putBoolean("regional_method_v1", true).commit();
    }
    return settings;
  }

  public void save(Context context) {
    context.getSharedPreferences("prayer_times", 0).edit()
        .putString("settings", json.toString()).commit();
    BrivevoWidget.refresh(context);
  }

  /**
   * Per-prayer options object for one of KEYS.
   */
  public JSONObject row(String key) {
    return json.optJSONObject("prayers").optJSONObject(key);
  }

  /**
   * Notifications need both enabled and confirmed to be true.
   */
  public boolean enabled() {
    return json.optBoolean("enabled") && json.optBoolean("confirmed");
  }
}
