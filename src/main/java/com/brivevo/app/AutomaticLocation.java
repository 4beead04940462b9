/*
 * Keeps a device location fix as JSON under "fix" in the "automatic_location" preferences and
 * applies it to PrayerSettings. start registers a receiver for provider and timezone changes and
 * calls listen, which seeds from the best fresh last-known location and then requests updates from
 * the network and GPS providers. accept filters each location, decides whether the device moved,
 * stores the fix, and when anything changed saves overlaid settings and calls
 * PrayerScheduler.schedule. overlay copies the stored latitude, longitude and timezone onto
 * settings. The changed runnable runs after state updates so callers can re-read status(), and
 * stop clears foreground, which turns listen and accept into no-ops until start runs again.
 */
package com.brivevo.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.TimeZone;

import org.json.JSONObject;

public final class AutomaticLocation {
    private final Context context;
    private final LocationManager manager;
    /**
     * Run after error or the stored fix changes, including on failures.
     */
    private final Runnable changed;
    /**
     * Non-null while updates are requested; listen will not register a second listener until
     * stopListeners clears this.
     */
    private LocationListener listener;
    private BroadcastReceiver receiver;
    /**
     * Set by start and cleared by stop; listen, accept and the listener all check it.
     */
    private boolean foreground;
    /**
     * True only when requested and fine permission is granted; it picks the update rates and the
     * movement thresholds.
     */
    private boolean precise;
    /**
     * Last status message, empty after a successful update; status() reports it.
     */
    private String error = "";

    public AutomaticLocation(Context context, Runnable changed) {
        this.context = context;
        this.changed = changed;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True if either coarse or fine location permission is granted.
     */
    public static boolean permission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Writes the fix into settings.json and wraps that json in a new PrayerSettings, also setting
     * a fixed city label and confirmed true; with no stored fix or on any parse failure, settings
     * is returned as given.
     */
    public static PrayerSettings overlay(Context context, PrayerSettings settings) {
        try {
            String raw = context.getSharedPreferences("automatic_location", Context.MODE_PRIVATE)
                    .getString("fix", "");
            if (raw.isEmpty()) {
                return settings;
            }
            JSONObject fix = new JSONObject(raw);
            for (String key : new String[] {"latitude", "longitude", "timezone"}) {
                settings.json.put(key, fix.get(key));
            }
            settings.json.put("city", "موقعي الحالي").put("confirmed", true);
            return new PrayerSettings(settings.json);
        } catch (Exception ignored) {
            return settings;
        }
    }

    /**
     * A snapshot for the UI; if anything throws, the fields put so far are still returned.
     */
    public JSONObject status() {
        JSONObject out = new JSONObject();
        try {
            String raw = context.getSharedPreferences("automatic_location", Context.MODE_PRIVATE)
                    .getString("fix", "");
            out.put("permission", permission(context))
                    .put("foreground", foreground)
                    .put("listening", listener != null)
                    .put("hasFix", !raw.isEmpty())
                    .put("error", error);
            boolean providers = false;
            for (String provider : new String[] {
                    LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                try {
                    // providers is true if either provider is enabled, and a provider whose check
                    // throws counts as disabled.
                    providers |= manager.isProviderEnabled(provider);
                } catch (Exception ignored) {
                }
            }
            out.put("providers", providers);
            if (!raw.isEmpty()) {
                JSONObject fix = new JSONObject(raw);
                out.put("fixedAt", fix.optLong("fixedAt"))
                        .put("accuracy", fix.optDouble("accuracy"));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * The receiver is registered once per start/stop cycle, and on a provider or timezone
     * broadcast it rebuilds the listener so newly enabled providers are picked up.
     */
    public void start() {
        foreground = true;
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // stopListeners must come first because listen returns early while a listener
                    // exists.
                    stopListeners();
                    refreshZone();
                    listen();
                }
            };
            IntentFilter filters = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            filters.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // From API 33, RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver
            // while system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filters, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filters);
            }
        }
        refreshZone();
        listen();
    }

    private void listen() {
        // Returns without doing anything after stop or when already listening.
        if (!foreground || listener != null) {
            return;
        }
        // A missing location service or missing permission sets error and notifies, but registers
        // nothing.
        if (manager == null) {
            error = "لا تتوفر خدمة الموقع في هذا الجهاز.";
            changed.run();
            return;
        }
        if (!permission(context)) {
            error = "إذن الموقع غير مفعّل؛ نستخدم آخر موقع محفوظ إن وُجد.";
            changed.run();
            return;
        }
        error = "";
        Location cached = null;
        // Keeps the most accurate fresh last-known location among the enabled providers; for
        // example a 30 m network fix beats a 500 m GPS fix, and stale ones are skipped.
        for (String provider : manager.getProviders(true)) {
            try {
                Location candidate = manager.getLastKnownLocation(provider);
                if (fresh(candidate) && (cached == null
                        || candidate.getAccuracy() < cached.getAccuracy())) {
                    cached = candidate;
                }
            } catch (Exception ignored) {
            }
        }
        if (cached != null) {
            accept(cached);
        }
        listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // listener == this ignores deliveries to a listener that has since been replaced
                // or removed.
                if (foreground && listener == this) {
                    accept(location);
                }
            }
            @Override public void onProviderDisabled(String provider) {
                error = "خدمة الموقع متوقفة؛ نستخدم آخر موقع محفوظ.";
                changed.run();
            }
            @Override public void onProviderEnabled(String provider) {
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        boolean anyProvider = false;
        for (String provider : new String[] {
                LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    // Precise mode asks for updates every 10 s or 25 m, otherwise every 60 s or
                    // 1000 m; both providers share the one listener.
                    manager.requestLocationUpdates(provider, precise ? 10000 : 60000,
                            precise ? 25f : 1000f, listener, Looper.getMainLooper());
                    anyProvider = true;
                }
            } catch (Exception ignored) {
            }
        }
        // If no provider could be registered, the listener is dropped so that a later broadcast or
        // setPrecise can try listen again.
        if (!anyProvider) {
            stopListeners();
            error = "خدمة الموقع متوقفة؛ نستخدم آخر موقع محفوظ إن وُجد.";
        }
        changed.run();
    }

    /**
     * Accepts accuracy in (0, 10000] m, latitude within ±89 degrees and longitude within ±180,
     * with an age from -1 s to 120 s. Age uses elapsed-realtime nanos when set, otherwise
     * wall-clock time; for example a 90 s old location passes, but a 3 minute old one fails.
     */
    public static boolean fresh(Location location) {
        if (location == null || !location.hasAccuracy() || Float.isNaN(location.getAccuracy())
                || Float.isInfinite(location.getAccuracy())
                || location.getAccuracy() <= 0 || location.getAccuracy() > 10_000
                || Double.isNaN(location.getLatitude()) || Double.isInfinite(location.getLatitude())
                || Math.abs(location.getLatitude()) > 89
                || Double.isNaN(location.getLongitude()) || Double.isInfinite(location.getLongitude())
                || Math.abs(location.getLongitude()) > 180) {
            return false;
        }
        long age = location.getElapsedRealtimeNanos() > 0
                ? (SystemClock.elapsedRealtimeNanos()
                        - location.getElapsedRealtimeNanos()) / 1_000_000
                : System.currentTimeMillis() - location.getTime();
        return age >= -1_000 && age <= 120_000;
    }

    public void accept(Location location) {
        // Ignored after stop, without permission, or when not fresh.
        if (!foreground || !permission(context) || !fresh(location)) {
            return;
        }
        try {
            String zone = TimeZone.getDefault().getID();
            SharedPreferences preferences =
                    context.getSharedPreferences("automatic_location", Context.MODE_PRIVATE);
            String old = preferences.getString("fix", "");
            JSONObject savedFix = old.isEmpty() ? null : new JSONObject(old);
            long elapsed = location.getElapsedRealtimeNanos();
            // Drops a location observed earlier than the saved one by elapsed-realtime nanos; a
            // saved value ahead of the current clock disables the check, since the two clocks are
            // then not comparable.
            if (savedFix != null && elapsed > 0 && savedFix.optLong("observedElapsed") > 0
                    && savedFix.optLong("observedElapsed")
                            <= SystemClock.elapsedRealtimeNanos()
                    && elapsed < savedFix.optLong("observedElapsed")) {
                return;
            }
            boolean moved = old.isEmpty();
            if (!old.isEmpty()) {
                float[] distance = new float[1];
                Location.distanceBetween(savedFix.getDouble("latitude"),
                        savedFix.getDouble("longitude"), location.getLatitude(),
                        location.getLongitude(), distance);
                // The larger of the saved and new accuracy, clamped to [25, 100] m in precise mode
                // or [1000, 5000] m otherwise. For example, coarse with saved 300 m and new 2000 m
                // gives 2000 m, while precise with 10 m and 8 m gives 25 m.
                double threshold = precise
                        ? Math.max(25.0, Math.min(100.0, Math.max(
                                savedFix.optDouble("accuracy", 0),
                                location.getAccuracy())))
                        : Math.max(1_000.0,
                        Math.min(5_000.0, Math.max(savedFix.optDouble("accuracy", 0),
                                location.getAccuracy())));
                // A much better reading also counts as a move: new accuracy below half the saved
                // one, for example 40 m against 100 m. The default makes x < 0.5x false when no
                // accuracy was saved.
                moved = distance[0] >= threshold
                        || location.getAccuracy()
                        < savedFix.optDouble("accuracy", location.getAccuracy()) * 0.5;
            }
            JSONObject fix = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("timezone", zone)
                    .put("fixedAt", System.currentTimeMillis())
                    .put("observedElapsed", elapsed);
            // When not moved, the saved coordinates are kept while accuracy, timezone and
            // timestamps are refreshed, so small jitter does not shift the position.
            if (!old.isEmpty() && !moved) {
                fix.put("latitude", savedFix.getDouble("latitude"))
                        .put("longitude", savedFix.getDouble("longitude"));
            }
            boolean zoneChanged = !old.isEmpty()
                    && !zone.equals(savedFix.optString("timezone"));
            preferences.edit().putString("fix", fix.toString()).apply();
            // Compares the stored settings with what overlay would produce; a shift above 0.00001
            // degrees, a different timezone or unconfirmed settings all count as a change.
            PrayerSettings before = PrayerSettings.load(context);
            PrayerSettings overlaid = overlay(context, new PrayerSettings(before.json));
            boolean locationChanged = Math.abs(before.json.optDouble("latitude")
                    - overlaid.json.optDouble("latitude")) > 0.00001
                    || Math.abs(before.json.optDouble("longitude")
                    - overlaid.json.optDouble("longitude")) > 0.00001
                    || !before.json.optString("timezone").equals(zone)
                    || !before.json.optBoolean("confirmed");
            // Settings are saved and prayers rescheduled only on some change; otherwise just the
            // fix is rewritten.
            if (moved || zoneChanged || locationChanged) {
                overlaid.save(context);
                PrayerScheduler.schedule(context);
            }
            error = "";
            changed.run();
        } catch (Exception ignored) {
            error = "تعذر تحديث الموقع؛ نستخدم آخر موقع محفوظ.";
            changed.run();
        }
    }

    /**
     * Applies only a device timezone change to the stored fix, then resaves the overlaid settings
     * and reschedules; with no stored fix or an unchanged zone it does nothing.
     */
    private void refreshZone() {
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("automatic_location", Context.MODE_PRIVATE);
            String old = preferences.getString("fix", "");
            if (old.isEmpty()) {
                return;
            }
            JSONObject fix = new JSONObject(old);
            String zone = TimeZone.getDefault().getID();
            if (zone.equals(fix.optString("timezone"))) {
                return;
            }
            fix.put("timezone", zone);
            preferences.edit().putString("fix", fix.toString()).apply();
            overlay(context, PrayerSettings.load(context)).save(context);
            PrayerScheduler.schedule(context);
            changed.run();
        } catch (Exception ignored) {
        }
    }

    private void stopListeners() {
        if (listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
            // Cleared even if removeUpdates threw, so listen can register again.
            listener = null;
        }
    }

    public void setPrecise(boolean enabled) {
        // Precise mode is only enabled when fine permission is granted; a real change restarts
        // listening with the new rates.
        boolean next = enabled && context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (precise == next) {
            return;
        }
        precise = next;
        stopListeners();
        listen();
    }

    public void stop() {
        // Cleared first so that callbacks still queued on the main looper are ignored by the
        // listener and accept.
        foreground = false;
        stopListeners();
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            // Nulled so the next start registers the receiver again.
            receiver = null;
        }
    }
}
