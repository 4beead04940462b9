/*
 * Keeps the update topic subscription matching whether update notifications are wanted, and passes
 * received update pushes to the notification code. sync() compares the wanted state with the last
 * successful result stored in subscribed. The busy flag allows one subscribe or unsubscribe at a
 * time, and sync() runs again when the wanted state changed during a request.
 */
package com.brivevo.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** FCM topic lifecycle synchronized with dedicated notification permission/channel state. */
public final class AppUpdatePush {
    public static final String TOPIC = "brivevo_app_updates_v1";
    private static final AtomicBoolean busy = new AtomicBoolean();

    public static void sync(Context context, boolean force) {
        Context app = context.getApplicationContext();
        try {
            boolean wanted = AppUpdateNotifications.permitted(app)
                && PrayerScheduler.channelEnabled(app, AppUpdateNotifications.CHANNEL);
            SharedPreferences prefs = app.getSharedPreferences("app-update-push", Context.MODE_PRIVATE);
            // Never subscribed and not wanted: records false without touching Firebase.
            if (!wanted && !prefs.getBoolean("subscribed", false)) {
                prefs.edit().putBoolean("subscribed", false).apply();
                return;
            }
            // Skips when the stored state already matches, unless forced, as on a token refresh.
            if (!force && prefs.contains("subscribed")
                    && prefs.getBoolean("subscribed", false) == wanted) return;
            // A call arriving while a request is in flight is dropped; the completion check below
            // catches any change.
            if (!busy.compareAndSet(false, true)) return;
            if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(wanted);
            Task<Void> task = wanted ? messaging.subscribeToTopic(TOPIC)
                : messaging.unsubscribeFromTopic(TOPIC);
            task.addOnCompleteListener(result -> {
                busy.set(false);
                if (result.isSuccessful()) {
                    prefs.edit().putBoolean("subscribed", wanted).remove("lastError").apply();
                    boolean nowWanted = AppUpdateNotifications.permitted(app)
                        && PrayerScheduler.channelEnabled(app, AppUpdateNotifications.CHANNEL);
                    if (nowWanted != wanted) sync(app, true);
                } else prefs.edit().putString("lastError", "subscription").apply();
            });
        } catch (Exception ignored) {
            // Clears busy so a failure before the listener is attached cannot block later syncs.
            busy.set(false);
        }
    }

    public static void receive(Context context, Map<String, String> data) {
        try {
            AppUpdatePolicy release = AppUpdatePushPayload.parse(data);
            if (release != null) AppUpdateNotifications.deliver(context, release, true);
        } catch (Exception ignored) {}
    }

    private AppUpdatePush() {}
}
