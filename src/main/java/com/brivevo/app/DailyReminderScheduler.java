/*
 * Schedules and posts daily reminder notifications using a single alarm slot. events builds a
 * time-sorted plan from DailyReminderPlan's fixed events and, when prayer settings are confirmed,
 * adds a Friday dua fifteen minutes before each Friday maghrib. schedule cancels the alarm and
 * re-arms it for the first future event that is enabled and not yet sent, recording it under
 * "next". deliver checks that the fired event is still in a fresh plan, posts it with text from a
 * lazily cached asset, and records it in a "sent" set so it is posted only once. Consent, visit
 * counting and the Friday guide share one preferences file under the class lock.
 */
package com.brivevo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DailyReminderScheduler {
    public static final String CHANNEL = "daily_reminders_v1";
    public static final String ACTION = "com.brivevo.app.DAILY_REMINDER";
    private static final int REQUEST = 9180;
    /**
     * Parsed asset, filled on the first successful content call and kept for the life of the
     * process; it is read only through the synchronized content method.
     */
    private static JSONObject content;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("daily_reminders", Context.MODE_PRIVATE);
    }

    /**
     * Reads the whole asset in 4096-byte chunks and parses it as UTF-8 JSON; a read or parse
     * failure throws before the cache is set, so the next call tries again.
     */
    public static synchronized JSONObject content(Context context) throws Exception {
        if (content == null) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = context.getAssets().open("daily-reminders.json")) {
                byte[] bytes = new byte[4096];
                for (int read; (read = in.read(bytes)) != -1; )
                    out.write(bytes, 0, read);
            }
            content = new JSONObject(out.toString("UTF-8"));
        }
        return content;
    }

    // A single consent flag governs every reminder kind.
    static boolean enabled(Context context, String kind) {
        // An absent key reads as false, so reminders stay off until initializeConsent, setConsent
        // or the migration in schedule writes it.
        return prefs(context).getBoolean("consent", false);
    }

    static List<DailyReminderPlan.Event> events(Context context, long now) {
        List<DailyReminderPlan.Event> out = DailyReminderPlan.fixed(now, TimeZone.getDefault());
        PrayerSettings settings = PrayerSettings.load(context);
        if (settings.json.optBoolean("confirmed"))
            for (int offset = -1; offset <= 8; offset++) {
                try {
                    Calendar date = PrayerCalculator.day(settings, now, offset);
                    if (date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        long maghrib = PrayerCalculator.calculate(settings, date).getLong("maghrib");
                        out.add(new DailyReminderPlan.Event("fridayDua", maghrib - 15 * 60_000L));
                    }
                } catch (Exception ignored) {
                }
            }
        // Sorting lets schedule arm the earliest qualifying event by taking the first match;
        // List.sort is stable, so events with equal times keep their insertion order.
        out.sort((a, b) -> Long.compare(a.at, b.at));
        return out;
    }

    /**
     * Every reminder uses the same request code and action, so there is one alarm slot.
     * FLAG_UPDATE_CURRENT replaces the extras, and extras do not affect intent matching, so a null
     * event still yields a PendingIntent that cancels the armed alarm.
     */
    static PendingIntent pending(Context context, DailyReminderPlan.Event event) {
        Intent intent = new Intent(context, DailyReminderReceiver.class).setAction(ACTION);
        if (event != null)
            intent.putExtra("at", event.at).putExtra("kind", event.kind);
        return PendingIntent.getBroadcast(context, REQUEST, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void channel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, UiLocale.text(context, "أدعية وتذكيرات يومية"), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(UiLocale.text(context, "الدعاء وأذكار الصباح والمساء وتذكيرات الجمعة"));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Gives up unless the kind is known, the time is at most two seconds ahead and at most ten
     * minutes old, and consent plus both PrayerScheduler checks pass. Example: an event at
     * 08:00:00 handled at 08:09 passes; at 08:11 it is dropped.
     */
    public static synchronized void deliver(Context context, Intent intent) {
        long now = System.currentTimeMillis();
        long at = intent.getLongExtra("at", 0L);
        String kind = intent.getStringExtra("kind");
        // The id is the kind and the time joined by a pipe. It must equal an id in a freshly built
        // plan, so an alarm for an event no longer planned posts nothing. It is also the key
        // stored in the sent set.
        String id = kind + "|" + at;
        if (!Arrays.asList(DailyReminderPlan.KINDS).contains(kind)
                || at > now + 2_000L || now - at > 10 * 60_000L
                || !enabled(context, kind) || !PrayerScheduler.notifications(context)
                || !PrayerScheduler.channelEnabled(context, CHANNEL))
            return;
        boolean due = false;
        for (DailyReminderPlan.Event event : events(context, now))
            if (event.id.equals(id)) {
                due = true;
                break;
            }
        if (!due)
            return;
        // Copied because the set returned by SharedPreferences must not be modified in place.
        Set<String> sent = new HashSet<>(prefs(context).getStringSet("sent", Collections.emptySet()));
        if (sent.contains(id))
            return;
        try {
            JSONObject pack = content(context);
            String item = "";
            String title;
            String body;
            if (kind.equals("dua") || kind.equals("fridayDua")) {
                JSONArray pool = pack.getJSONArray("pool");
                // Both indexes are computed from the event time and bounded by the pool size. The
                // chosen dua's id is passed to MainActivity as the item extra.
                int index = kind.equals("dua") ? DailyReminderPlan.duaIndex(at, TimeZone.getDefault(), pool.length())
                        : DailyReminderPlan.fridayIndex(at, TimeZone.getDefault(), pool.length());
                JSONObject dua = pool.getJSONObject(index);
                item = dua.getString("id");
                title = kind.equals("dua") ? "دعاء يطمئن به قلبك" : "دعاء قبل مغرب الجمعة";
                body = dua.getString("text") + "\n" + dua.getString("reference");
            } else if (kind.equals("salawat")) {
                title = "الصلاة على النبي ﷺ";
                body = pack.getJSONObject("salawat").getString("text") + "\nالأحزاب ٥٦";
            } else if (kind.equals("morning")) {
                title = "أذكار الصباح";
                body = "ابدأ صباحك بذكر الله، وخصّص وقتًا لأذكار الصباح.";
            } else if (kind.equals("evening")) {
                title = "أذكار المساء";
                body = "اختم نهارك بذكر الله، وخذ وقتًا لأذكار المساء.";
            } else {
                title = "ذكرك وقراءتك قبل النوم";
                body = "تذكير بأذكار يومك وقراءة سورة الملك. اختم يومك بالذكر والقرآن.";
            }
            Intent open = new Intent(context, MainActivity.class)
                    .putExtra("dailyReminderKind", kind).putExtra("dailyReminderItem", item)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The id and request code are 9200 plus the kind's position in KINDS, so a new
            // notification replaces an older one of the same kind. setConsent cancels this same
            // range.
            int code = 9_200 + Arrays.asList(DailyReminderPlan.KINDS).indexOf(kind);
            PendingIntent pi = PendingIntent.getActivity(context, code, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = android.os.Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context);
            AppIdentity.decorate(context, b)
                    .setColor(AppIdentity.notificationColor(context))
                    .setContentTitle(UiLocale.text(context, title))
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(pi).setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setWhen(at);
            // Before API 26 sound is set per notification; from API 26 the channel controls it.
            if (android.os.Build.VERSION.SDK_INT < 26)
                b.setDefaults(Notification.DEFAULT_SOUND);
            ((NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE)).notify(code, b.build());
            // Drop sent markers older than eight days, and any that fail to parse.
            for (Iterator<String> it = sent.iterator(); it.hasNext(); ) {
                String key = it.next();
                try {
                    // The part after the pipe is parsed as epoch milliseconds; eight days is
                    // 691,200,000 ms. Example: a marker from nine days ago is removed, and one
                    // from yesterday is kept.
                    if (now - Long.parseLong(key.substring(key.indexOf('|') + 1)) > 8L * 86_400_000L)
                        it.remove();
                } catch (Exception ignored) {
                    it.remove();
                }
            }
            // Marked only after notify returns; any exception above skips this line, so the event
            // is not recorded as sent.
            sent.add(id);
            prefs(context).edit().putStringSet("sent", sent).apply();
        } catch (Exception ignored) {
        }
    }

    public static synchronized void schedule(Context context) {
        try {
            boolean notify = PrayerScheduler.notifications(context);
            // If consent was never written but older keys show reminders were in use, consent is
            // seeded from the current notification permission and the user is enrolled. commit
            // writes synchronously before the reads below.
            if (!prefs(context).contains("consent")
                    && (prefs(context).contains("next")
                    || prefs(context).contains("sent")
                    || prefs(context).contains("dua")))
                prefs(context).edit().putBoolean("consent", notify)
                        .putBoolean("enrolled", true)
                        .putBoolean("lastPermission", notify).commit();
            if (prefs(context).getBoolean("enrolled", false)) {
                // For enrolled users, a permission change from denied to granted switches consent
                // back on. lastPermission stores this run's value for the next comparison.
                if (notify && !prefs(context).getBoolean("lastPermission", notify))
                    prefs(context).edit().putBoolean("consent", true).apply();
                prefs(context).edit().putBoolean("lastPermission", notify).apply();
            }
            channel(context);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Read before the clear below, so an alarm that has just come due can still be
            // delivered.
            long pendingAt = prefs(context).getLong("next", 0L);
            String pendingKind = prefs(context).getString("nextKind", "");
            alarms.cancel(pending(context, null));
            prefs(context).edit().remove("error").remove("next").remove("nextKind").apply();
            if (!enabled(context, "dua") || !PrayerScheduler.notifications(context)
                    || !PrayerScheduler.channelEnabled(context, CHANNEL))
                return;
            long now = System.currentTimeMillis();
            // A recorded alarm that came due within the last two minutes is delivered here.
            // deliver's own checks still apply, including the sent set, so a reminder that already
            // posted is not posted again.
            if (pendingAt > 0L && pendingAt <= now && now - pendingAt <= 120_000L)
                deliver(context, new Intent(ACTION).putExtra("at", pendingAt).putExtra("kind", pendingKind));
            Set<String> sent = prefs(context).getStringSet("sent", Collections.emptySet());
            // Only the earliest eligible event is armed before returning. Later events are armed
            // only by a later schedule call. The sent set here is the snapshot read before that
            // delivery.
            for (DailyReminderPlan.Event event : events(context, now))
                if (event.at > now && enabled(context, event.kind)
                        && !sent.contains(event.id)) {
                    // Uses exact timing when PrayerScheduler.exact allows it; otherwise the alarm
                    // may fire late. Either way it can fire in idle mode.
                    if (PrayerScheduler.exact(context))
                        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, event.at,
                                pending(context, event));
                    else
                        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, event.at,
                                pending(context, event));
                    prefs(context).edit().putLong("next", event.at)
                            .putString("nextKind", event.kind).apply();
                    return;
                }
        } catch (Exception e) {
            // Any failure in the steps above stores a message under "error". The next schedule
            // call removes that key.
            prefs(context).edit().putString("error",
                    "تعذر جدولة التذكيرات؛ راجع صلاحيات الإشعارات والمنبّهات").apply();
        }
    }

    public static synchronized void enter(Context context, long now) {
        TimeZone zone = TimeZone.getDefault();
        // Visits are counted only inside the Friday window.
        if (!DailyReminderPlan.fridayWindow(now, zone))
            return;
        String day = DailyReminderPlan.dateKey(now, zone);
        // The counter restarts at 1 when the date key differs from the stored visitDay. Example:
        // the third entry on the same day stores visits 3.
        int visits = day.equals(prefs(context).getString("visitDay", ""))
                ? prefs(context).getInt("visits", 0) + 1 : 1;
        prefs(context).edit().putString("visitDay", day).putInt("visits", visits).apply();
    }

    /**
     * Returns true at most once for each day and visit count, and only for counts that showVisit
     * accepts. The day|visit marker is committed synchronously, so a repeat call for the same
     * visit returns false.
     */
    public static boolean consumeFriday(Context context) {
        synchronized (DailyReminderScheduler.class) {
            long now = System.currentTimeMillis();
            if (!enabled(context, "fridayGuide") || !PrayerScheduler.notifications(context)
                    || !DailyReminderPlan.fridayWindow(now, TimeZone.getDefault()))
                return false;
            String day = DailyReminderPlan.dateKey(now, TimeZone.getDefault());
            int visit = prefs(context).getInt("visits", 0);
            String marker = day + "|" + visit;
            if (!day.equals(prefs(context).getString("visitDay", ""))
                    || !DailyReminderPlan.showVisit(visit)
                    || marker.equals(prefs(context).getString("shownVisit", "")))
                return false;
            prefs(context).edit().putString("shownVisit", marker).commit();
            return true;
        }
    }

    /**
     * Writes default consent from the notification permission only when none exists. It schedules
     * and returns true if consent already existed or the commit succeeded, and returns false only
     * when the commit fails.
     */
    public static boolean initializeConsent(Context context) {
        synchronized (DailyReminderScheduler.class) {
            if (prefs(context).contains("consent")
                    || prefs(context).edit()
                    .putBoolean("consent", PrayerScheduler.notifications(context))
                    .putBoolean("enrolled", true)
                    .putBoolean("lastPermission", PrayerScheduler.notifications(context))
                    .commit()) {
                schedule(context);
                return true;
            }
            return false;
        }
    }

    /**
     * Clears the keys named after each kind and "fridayGuide" in the same commit. When consent is
     * off it removes shown reminders from ids 9200 upward, and schedule then cancels the alarm
     * because enabled is false. Returns false without scheduling if the commit fails.
     */
    public static synchronized boolean setConsent(Context context, boolean consent) {
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean("consent", consent)
                .putBoolean("enrolled", true)
                .putBoolean("lastPermission", PrayerScheduler.notifications(context));
        for (String kind : DailyReminderPlan.KINDS)
            editor.remove(kind);
        editor.remove("fridayGuide");
        if (!editor.commit())
            return false;
        if (!consent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int index = 0; index < DailyReminderPlan.KINDS.length; index++)
                manager.cancel(9_200 + index);
        }
        schedule(context);
        return true;
    }
}
