/*
 * Persists a short list of muted prayer occurrences in private shared preferences and answers
 * whether a given occurrence is muted. save normalizes raw JSON input before writing it, and muted
 * reads that stored list back.
 */
package com.brivevo.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrayerMute {
    private static final String PREFS = "prayer_mute";

    static String save(Context context, String raw) {
        try {
            JSONArray input = new JSONArray(raw == null ? "[]" : raw);
            JSONArray output = new JSONArray();
            long now = System.currentTimeMillis();
            // At most 12 valid entries are kept, and skipped items do not count toward the cap.
            for (int i = 0; i < input.length() && output.length() < 12; i++) {
                JSONObject item = input.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key");
                long at = item.optLong("at");
                // Keep only known prayers within the last 2 hours and the next 26 hours
                for (String known : PrayerSettings.KEYS) {
                    if (known.equals(key) && at > now - 2 * 3600000 && at < now + 26 * 3600000) {
                        output.put(new JSONObject().put("key", key).put("at", at));
                        break;
                    }
                }
            }
            // commit writes synchronously. A parse failure before this point leaves the stored
            // list unchanged and returns "[]".
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("list", output.toString()).commit();
            return output.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    static boolean muted(Context context, String key, long at) {
        try {
            JSONArray list = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("list", "[]"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // An entry matches the same key within 90 seconds either side of at. Unreadable
                // storage counts as not muted.
                if (item.optString("key").equals(key) && Math.abs(item.optLong("at") - at) < 90000) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
