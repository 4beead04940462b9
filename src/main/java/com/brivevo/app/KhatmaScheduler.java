/*
 * Keeps a validated reading-plan JSON in shared preferences and keeps at most one exact alarm
 * armed for its next reminder. save and clear write the stored plan and then call schedule.
 * schedule cancels the current alarm, builds the candidate times (fixed 9:00 slots or offsets from
 * prayer times) and arms the earliest future one not yet sent, recording it under "next" and
 * "nextId". deliver rebuilds the events to confirm an incoming id, posts the notification once and
 * adds the id to the "sent" set, which schedule then skips. schedule and deliver are synchronized
 * on the class because they share these preference keys.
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
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class KhatmaScheduler {

    static final String CHANNEL = "khatma_reminder_v1";

    static final String ACTION = "com.brivevo.app.KHATMA_EVENT";

    /**
     * Every alarm PendingIntent uses this request code, so FLAG_UPDATE_CURRENT makes each new
     * alarm replace the last one. Intent extras play no part in PendingIntent matching, so the
     * extra-less intent built in cancel still matches the armed alarm.
     */
    static final int REQUEST = 8120;

    /**
     * There is a single notification id, so a new reminder replaces the one on screen and
     * cancel(NOTICE) clears it.
     */
    static final int NOTICE = 8121;

    static final String PREFS = "khatma_plan";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, 0);
    }

    /**
     * The regex fixes the zero-padded shape, and the non-lenient parse rejects impossible dates
     * such as "2024-02-30". That zero-padded form also lets validate compare dates as plain
     * strings.
     */
    static boolean day(String value) {
        if (!(value != null && value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            return format.format(format.parse(value)).equals(value);
        } catch (Exception error) { return false; }
    }

    public static JSONObject validate(String raw) throws JSONException {
        // Length is capped before parsing, and the object that passes is returned as is, so save
        // stores its re-serialized form.
        if (raw == null || raw.length() > 35000) throw new JSONException("plan size"); JSONObject source = new JSONObject(raw);
        if (source.optInt("version") != 1
                || !source.optString("id").matches("[a-z0-9-]{1,64}")
                || !day(source.optString("startDay"))
                || !integer(source, "days", 1, 604)
                || !integer(source, "position", 1, 604)
                || !Arrays.asList("off", "daily", "before", "after").contains(source.optString("reminder")))
            throw new JSONException("plan");
        // dailyPages must be present but may be JSON null. Otherwise days must equal ceil(604 /
        // dailyPages): with 20 pages, ceil(30.2) = 31, so days 30 is rejected.
        if (!source.has("dailyPages") || (!source.isNull("dailyPages") && (!integer(source, "dailyPages", 1, 604) || source.getInt("days") != (int) Math.ceil(604D / source.getInt("dailyPages"))))) throw new JSONException("rate");
        if (source.has("progressPage") && !integer(source, "progressPage", 0, 604)) throw new JSONException("progress");
        // The index must fall inside the plan: with days 31, the allowed range is 0 to 30.
        if (source.has("wardIndex") && !integer(source, "wardIndex", 0, source.getInt("days") - 1))
            throw new JSONException("ward index");
        // getJSONObject throws when "read" is missing, so the map is required. Its keys are page
        // numbers and its values are the dates those pages were read.
        JSONObject read = source.getJSONObject("read");
        if (read.length() > 604) throw new JSONException("pages");
        Iterator<String> names = read.keys();
        while (names.hasNext()) {
            String page = names.next();
            String value = read.getString(page);
            // A key must have no leading zero and lie in 1..604. Its date may not come before
            // startDay, compared as a string.
            if (!page.matches("[1-9][0-9]{0,2}") || Integer.parseInt(page) > 604 || !day(value) || value.compareTo(source.getString("startDay")) < 0) throw new JSONException("page");
        }
        return source;
    }

    /**
     * Any Number with a whole double value passes, so 5.0 is accepted. The string "5" and a
     * missing field both fail.
     */
    static boolean integer(JSONObject source, String field, int minimum, int maximum) {
        Object value = source.opt(field);
        if (!(value instanceof Number)) return false; double number = ((Number) value).doubleValue();
        return number == Math.floor(number) && number >= minimum && number <= maximum;
    }

    public static void clear(Context context) {
        // commit is synchronous, so schedule then loads nothing and cancels the alarm and the
        // notification. This also wipes "sent", "next" and "error".
        prefs(context).edit().clear().commit();
        schedule(context);
    }

    public static JSONObject load(Context context) {
        // A missing plan, or a stored one that no longer validates, yields null instead of an
        // exception.
        try { return validate(prefs(context).getString("plan", "")); } catch (Exception error) { return null; }
    }

    public static JSONObject save(Context context, String raw) throws JSONException {
        // The commit result is checked so a failed write throws instead of scheduling from the old
        // plan.
        JSONObject plan = validate(raw); if (!prefs(context).edit().putString("plan", plan.toString()).commit()) throw new JSONException("storage");
        schedule(context); return new JSONObject().put("ok", true);
    }

    static List<Event> events(JSONObject plan, PrayerSettings settings, long now) throws JSONException {
        List<Event> events = new ArrayList<>();
        String mode = plan.getString("reminder");
        // A plan with all 604 pages recorded as read produces no events.
        if (mode.equals("off") || plan.getJSONObject("read").length() == 604) return events;
        if (mode.equals("daily")) {
            // Builds 9:00 local time for today and the next two days. Today's slot may already be
            // past, but schedule keeps only times after now.
            for (int day = 0; day < 3; day++) {
                Calendar value = Calendar.getInstance();
                value.setTimeInMillis(now);
                value.add(Calendar.DATE, day);
                value.set(Calendar.HOUR_OF_DAY, 9);
                value.set(Calendar.MINUTE, 0);
                value.set(Calendar.SECOND, 0);
                value.set(Calendar.MILLISECOND, 0);
                events.add(new Event(value.getTimeInMillis(), plan.getString("id")));
            }
        } else if (settings.json.optBoolean("confirmed"))
            for (int day = -1; day <= 2; day++) {
                // Prayer-based modes need confirmed settings and otherwise return an empty list.
                // Day offsets -1 to 2 are handed to PrayerCalculator.day.
                JSONObject times = PrayerCalculator.calculate(settings, PrayerCalculator.day(settings, now, day));
                for (String name : PrayerSettings.KEYS) {
                    // "before" puts the reminder 5 minutes ahead of each prayer time. "after" uses
                    // the row's iqama value plus 10 minutes: with iqama 15, a 12:00 time gives
                    // 12:25.
                    int minutes = mode.equals("before") ? -5 : settings.row(name).optInt("iqama") + 10;
                    events.add(new Event(times.getLong(name) + minutes * 60L * 1000L, plan.getString("id")));
                }
            }
        // Sorting ascending lets schedule arm the first qualifying event and stop.
        Collections.sort(events, (left, right) -> Long.compare(left.at, right.at)); return events;
    }

    static PendingIntent pending(Context context, Event event) {
        // A null event is used only to build the matching intent for cancel.
        Intent intent = new Intent(context, KhatmaAlarmReceiver.class).setAction(ACTION); if (event != null) intent.putExtra("at", event.at).putExtra("id", event.id);
        return PendingIntent.getBroadcast(context, REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static AlarmManager alarm(Context context) { return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); }

    static void channel(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, UiLocale.text(context, "تذكير ختمة القرآن"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("تذكير مستقل لمتابعة ختمتك من موضعها المحفوظ"); ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    public static synchronized void schedule(Context context) {
        channel(context); SharedPreferences values = prefs(context); long pendingAt = values.getLong("next", 0);
        // The alarm is cancelled and the stale error cleared before any check, so every early
        // return leaves no alarm armed.
        String pendingId = values.getString("nextId", ""); alarm(context).cancel(pending(context, null)); values.edit().remove("next").remove("nextId").remove("error").apply();
        JSONObject plan = load(context); if (plan == null || plan.optString("reminder").equals("off") || plan.optJSONObject("read").length() == 604) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE); return;
        }
        if (!(PrayerScheduler.notifications(context) && PrayerScheduler.channelEnabled(context, CHANNEL))) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTICE); return;
        }
        // Without exact-alarm permission, this returns with nothing armed and no error recorded.
        if (!PrayerScheduler.exact(context)) return;
        try {
            long now = System.currentTimeMillis();
            // If the last armed alarm came due within the past two minutes, it is delivered here.
            // deliver's "sent" check keeps it from notifying twice if the receiver already handled
            // it.
            if (!pendingId.isEmpty() && pendingAt <= now && now - pendingAt <= 120000) deliver(context, new Intent(ACTION).putExtra("at", pendingAt).putExtra("id", pendingId));
            Set<String> sent = values.getStringSet("sent", Collections.emptySet());
            // Ids include the event time, so "sent" excludes single events and not the whole plan.
            // Only the first match is armed.
            for (Event event : events(plan, PrayerSettings.load(context), now)) if (event.at > now && !sent.contains(event.id)) {
                Intent intent = new Intent(context, MainActivity.class).putExtra("openKhatma", true);
                // Request code 8122 differs from REQUEST, so this show-intent does not overwrite
                // the broadcast PendingIntent.
                PendingIntent open = PendingIntent.getActivity(context, 8122, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarm(context).setAlarmClock(new AlarmManager.AlarmClockInfo(event.at, open), pending(context, event));
                values.edit().putLong("next", event.at).putString("nextId", event.id).apply(); return;
            }
        } catch (Exception error) { values.edit().putString("error", "تعذر جدولة تذكير الختمة؛ راجع الموقع والصلاحيات").apply(); }
    }

    public static synchronized void deliver(Context context, Intent intent) {
        JSONObject plan = load(context); long now = System.currentTimeMillis(); long at = intent.getLongExtra("at", 0); String id = intent.getStringExtra("id");
        // The alarm time may be at most 2 s ahead or 120 s behind now. A missing "at" defaults to
        // 0 and fails this window.
        if (plan == null || at > now + 2000 || now - at > 120000 || !(PrayerScheduler.notifications(context) && PrayerScheduler.channelEnabled(context, CHANNEL))) return;
        try {
            // The id must match an event rebuilt from the current plan, so alarms left from an
            // edited plan or a changed mode are ignored.
            boolean valid = false; for (Event event : events(plan, PrayerSettings.load(context), now)) if (event.id.equals(id)) valid = true;
            // The set returned by getStringSet must not be modified, so it is copied before edits.
            if (!valid) return; Set<String> sent = new HashSet<>(prefs(context).getStringSet("sent", Collections.emptySet())); if (sent.contains(id)) return;
            // Drop sent markers older than a week (the time follows the '|' in each id).
            for (Iterator<String> iterator = sent.iterator(); iterator.hasNext(); ) try {
                String value = iterator.next();
                // Ids older than seven days are pruned, and any id whose suffix fails to parse is
                // dropped by the catch.
                if (now - Long.parseLong(value.substring(value.indexOf('|') + 1)) > 7L * 24 * 60 * 60 * 1000) iterator.remove();
            } catch (Exception ignored) { iterator.remove(); }
            channel(context); Intent open = new Intent(context, MainActivity.class).putExtra("openKhatma", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntent.getActivity(context, 8123, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String text = UiLocale.text(context, "ورد ختمتك ينتظرك · تابع من الصفحة {0} · أنجزت {1} من ٦٠٤ صفحات", UiLocale.number(context, plan.getInt("position")), UiLocale.number(context, plan.getJSONObject("read").length()));
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
            AppIdentity.decorate(context, builder).setContentTitle(UiLocale.text(context, "موعدك مع القرآن")).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE).setWhen(at)
                    .setColor(AppIdentity.notificationColor(context));
            // Before API 26 the sound comes from defaults; after that the channel governs it.
            if (Build.VERSION.SDK_INT < 26) builder.setDefaults(Notification.DEFAULT_SOUND); ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTICE, builder.build());
            // The id is stored only after notify succeeds, and commit persists it before the lock
            // is released.
            sent.add(id); prefs(context).edit().putStringSet("sent", sent).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Maps each ASCII digit to the Arabic-Indic digit at the same offset from '٠'.
     */
    static String arabic(int value) { String text = String.valueOf(value); for (int i = 0; i < 10; i++) text = text.replace((char) ('0' + i), (char) ('٠' + i)); return text; }

    public static JSONObject status(Context context) throws JSONException {
        // Builds a status snapshot for the UI. "channel" is added only on API 26+, and "plan" only
        // when the stored plan validates.
        channel(context); JSONObject plan = load(context); JSONObject status = new JSONObject().put("notifications", PrayerScheduler.notifications(context))
                .put("exact", PrayerScheduler.exact(context)).put("next", prefs(context).getLong("next", 0)).put("error", prefs(context).getString("error", ""));
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL);
            status.put("channel", channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        }
        if (plan != null) status.put("plan", plan); return status;
    }

    /**
     * Plan ids match [a-z0-9-], so the single '|' separates the epoch millis that deliver's
     * pruning reads back.
     */
    static class Event { long at; String id; Event(long value, String plan) { at = value; id = plan + "|" + value; } }
}
