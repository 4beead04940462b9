/*
 * Computes daily prayer times as JSON objects for the location and time zone held in the settings.
 * calculate returns a remote day result when one exists. Otherwise it configures the adhan library
 * from the settings (method, madhab, per-prayer minute offsets, a Ramadan isha extension) and
 * emits six epoch-millisecond times plus derived duha bounds. day builds a calendar day in the
 * configured zone, ramadan decides the Hijri month, and snapshot gathers four consecutive days
 * around now.
 */
package com.brivevo.app;

import android.icu.util.IslamicCalendar;
import android.os.Build;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerCalculator {
    public static final long MINUTE = 60000L;

    /**
     * Shifts now by add calendar days in the settings' time zone. Adding by DATE keeps the local
     * wall-clock time across DST changes, so add = -1 gives yesterday at the same local time.
     */
    public static Calendar day(PrayerSettings settings, long now, int add) {
        Calendar result = new GregorianCalendar(TimeZone.getTimeZone(settings.json.optString("timezone")), Locale.US);
        result.setTimeInMillis(now);
        result.add(Calendar.DATE, add);
        return result;
    }

    public static boolean ramadan(Calendar day) {
        if (Build.VERSION.SDK_INT >= 24) {
            IslamicCalendar hijri = new IslamicCalendar(android.icu.util.TimeZone.getTimeZone(day.getTimeZone().getID()));
            hijri.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            hijri.setTimeInMillis(day.getTimeInMillis());
            // ICU months are zero-based, so 8 is the ninth month.
            return hijri.get(Calendar.MONTH) == 8;
        }
        // Tabular Hijri approximation from the Julian day number; months are 1-based here
        double jd = Math.floor(day.getTimeInMillis() / 86400000.0) + 2440587.5;
        int year = (int) Math.floor((30 * (jd - 1948439.5) + 10646) / 10631);
        double start = 1948439.5 + 354 * (year - 1) + Math.floor((3 + 11 * year) / 30.0);
        int month = Math.min(12, (int) Math.ceil((jd - 29 - start) / 29.5) + 1);
        return month == 9;
    }

    public static JSONObject calculate(PrayerSettings settings, Calendar day) throws JSONException {
        JSONObject remote = PrayerRemoteSource.day(settings, day);
        if (remote != null) return remote;
        // The method name comes from PrayerRegion, and valueOf throws for a name the enum lacks.
        CalculationParameters params = CalculationMethod.valueOf(PrayerRegion.method(settings)).getParameters();
        params.madhab = Madhab.valueOf(settings.json.optString("asr"));
        JSONObject offsets = settings.json.optJSONObject("offsets");
        params.adjustments.fajr = offsets.optInt("fajr");
        params.adjustments.sunrise = offsets.optInt("sunrise");
        params.adjustments.dhuhr = offsets.optInt("dhuhr");
        params.adjustments.asr = offsets.optInt("asr");
        params.adjustments.maghrib = offsets.optInt("maghrib");
        params.adjustments.isha = offsets.optInt("isha");
        String mode = settings.json.optString("ramadan");
        boolean ramadan = mode.equals("on") || (mode.equals("auto") && ramadan(day));
        // Under Umm al-Qura during Ramadan, isha is pushed 30 minutes later, on top of the user's
        // own isha offset.
        if (PrayerRegion.method(settings).equals("UMM_AL_QURA") && ramadan) params.adjustments.isha += 30;
        PrayerTimes times = new PrayerTimes(
            new Coordinates(settings.json.optDouble("latitude"), settings.json.optDouble("longitude")),
            new DateComponents(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)),
            params
        );
        JSONObject result = new JSONObject();
        result.put("date", String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
        result.put("ramadanAdjustment", ramadan && PrayerRegion.method(settings).equals("UMM_AL_QURA"));
        Date[] values = new Date[]{times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.isha};
        String[] keys = new String[]{"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
        // Times must be present and strictly increasing, so failed or unordered results for these
        // coordinates abort the whole day. The library leaves the wall clock's milliseconds in its
        // times; they are dropped so one day always gives the same times (and event ids).
        long previous = 0;
        for (int i = 0; i < keys.length; i++) {
            if (values[i] == null || values[i].getTime() <= previous) throw new JSONException("No valid ordered solar times for these coordinates/date");
            // The next raw time is compared against the truncated previous one; for example, 5123
            // ms is stored as 5000.
            previous = values[i].getTime() / 1000 * 1000;
            result.put(keys[i], previous);
        }
        PrayerRemoteSource.apply(settings, day, result);
        // Duha bounds are computed after apply, so they use the sunrise and dhuhr values as they
        // stand then. A duhaOffset of 15 puts duha 900000 ms after sunrise.
        result.put("duha", result.getLong("sunrise") + settings.json.optInt("duhaOffset") * MINUTE);
        result.put("duhaEnd", result.getLong("dhuhr") - settings.json.optInt("zawalOffset") * MINUTE);
        return result;
    }

    public static JSONObject snapshot(PrayerSettings settings, long now) throws JSONException {
        JSONArray days = new JSONArray();
        // Offsets -1 to 2 cover yesterday through the day after tomorrow. If any one day throws,
        // no snapshot is returned.
        for (int i = -1; i <= 2; i++) days.put(calculate(settings, day(settings, now, i)));
        JSONObject result = new JSONObject();
        result.put("now", now);
        result.put("settings", settings.json);
        result.put("days", days);
        return result;
    }
}
