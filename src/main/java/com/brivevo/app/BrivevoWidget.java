/*
 * Renders home-screen widgets of twelve kinds, each bound to its own provider class and told apart
 * by that class name. Launcher callbacks and the private TICK broadcast all end in update, which
 * works out a size in dp and asks views for the RemoteViews. views sends the kinds WidgetArt
 * handles to WidgetArt and builds prayer, date and daily from layouts here. After a full refresh,
 * or any update or delete, arm sets one alarm that broadcasts TICK back to this provider, so the
 * cycle keeps going as long as any widget of any kind is placed.
 */
package com.brivevo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.ULocale;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// The home-screen widgets. This class is the provider of the "prayer" kind and each nested class
// that of one other kind. prayer, date and daily are laid out from resources; the rest are painted
// by WidgetArt. Settings live per widget in the "widgets" preferences as "<id>.theme",
// "<id>.language" and "<id>.content".
public class BrivevoWidget extends AppWidgetProvider {
    /**
     * Each subclass is empty and only gives its kind a distinct provider class name for kind() to
     * match. Every subclass inherits every callback, so an update on any kind re-arms the one
     * shared alarm.
     */
    public static class DateWidget extends BrivevoWidget {}
    public static class DailyWidget extends BrivevoWidget {}
    public static class TimesWidget extends BrivevoWidget {}
    public static class CounterWidget extends BrivevoWidget {}
    public static class AdhkarWidget extends BrivevoWidget {}
    public static class DuaWidget extends BrivevoWidget {}
    public static class PageWidget extends BrivevoWidget {}
    public static class DayNameWidget extends BrivevoWidget {}
    public static class MoonWidget extends BrivevoWidget {}
    public static class OccasionsWidget extends BrivevoWidget {}
    public static class CalendarWidget extends BrivevoWidget {}

    // Parallel by index.
    static final String[] KINDS = {"prayer", "date", "daily", "times", "counter", "adhkar", "dua", "page",
            "dayname", "moon", "occasions", "calendar"};
    /**
     * TYPES[i] is the provider for KINDS[i]; a new kind needs an entry at the same index in both
     * arrays, or kind() returns the wrong name. updateAll and arm walk TYPES in this order.
     */
    static final Class<?>[] TYPES = {BrivevoWidget.class, DateWidget.class, DailyWidget.class, TimesWidget.class,
            CounterWidget.class, AdhkarWidget.class, DuaWidget.class, PageWidget.class, DayNameWidget.class,
            MoonWidget.class, OccasionsWidget.class, CalendarWidget.class};

    /**
     * The alarm's intent names BrivevoWidget.class explicitly, so only the base provider ever
     * receives this action.
     */
    static final String TICK = "com.brivevo.app.WIDGET_TICK";

    @Override
    public void onReceive(Context c, Intent intent) {
        // A TICK re-renders every widget of every kind and re-arms; super.onReceive only
        // dispatches the standard widget actions.
        if (TICK.equals(intent.getAction())) refresh(c);
        else super.onReceive(c, intent);
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        // Only the ids the launcher passed are rendered, then the alarm is re-armed because the
        // set of placed widgets may have changed.
        for (int id : ids) update(c, id);
        arm(c);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) {
        // A resize re-renders that one widget at its new size; the alarm time does not depend on
        // size, so there is no re-arm.
        update(c, id);
    }

    @Override
    public void onDeleted(Context c, int[] ids) {
        // Drops the three per-widget settings so a later widget that reuses the id starts from the
        // defaults.
        SharedPreferences.Editor e = c.getSharedPreferences("widgets", Context.MODE_PRIVATE).edit();
        for (int id : ids) e.remove(id + ".theme").remove(id + ".language").remove(id + ".content");
        e.apply();
        // Re-arming after removal cancels the alarm once the last widget of any kind is gone.
        arm(c);
    }

    static String kind(AppWidgetProviderInfo info) {
        // The loop condition re-checks info and provider, so a null info or provider gives null
        // instead of throwing.
        for (int i = 0; info != null && info.provider != null && i < TYPES.length; i++) {
            if (TYPES[i].getName().equals(info.provider.getClassName())) return KINDS[i];
        }
        return null;
    }

    static boolean owns(Context c, int id) {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(c).getAppWidgetInfo(id);
        // A non-null kind implies info and its provider are non-null, so the package check that
        // follows cannot meet a null.
        return kind(info) != null && c.getPackageName().equals(info.provider.getPackageName());
    }

    // Renders one widget at the size the launcher last reported, or its minimum size before that.
    static void update(Context c, int id) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        AppWidgetProviderInfo info = m.getAppWidgetInfo(id);
        String kind = kind(info);
        if (kind == null) return;
        Bundle o = m.getAppWidgetOptions(id);
        // Portrait shows the minimum width and the maximum height, both in dp.
        int w = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // The width key is the minimum and the height key the maximum, matching the portrait
        // shape.
        int h = o == null ? 0 : o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        float density = c.getResources().getDisplayMetrics().density;
        // Before the launcher reports options the keys read as 0, and the provider's minimum size
        // is used instead. That size is in pixels, so it is divided by density: for example 330 px
        // at density 3.0 gives 110 dp.
        if (w == 0 || h == 0) {
            w = Math.round(info.minWidth / density);
            h = Math.round(info.minHeight / density);
        }
        // Any exception from rendering or pushing the views is swallowed, so one bad widget does
        // not stop updateAll.
        try {
            m.updateAppWidget(id, views(c, id, kind, w, h, System.currentTimeMillis()));
        } catch (Exception ignored) {
            // The widget keeps what it showed last.
        }
    }

    // Renders every placed widget of every kind and returns how many there are.
    static int updateAll(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int n = 0;
        for (Class<?> type : TYPES) {
            // The count includes every id the manager lists, even one whose render was skipped or
            // failed.
            for (int id : m.getAppWidgetIds(new ComponentName(c, type))) {
                update(c, id);
                n++;
            }
        }
        return n;
    }

    /**
     * Used for the TICK and by the main screen after the language or the reading position changes.
     */
    static void refresh(Context c) {
        updateAll(c);
        arm(c);
    }

    // The next re-render: at the next prayer, at the end of the half hour after an adhan, or at
    // midnight, whichever comes first. With no widget placed the alarm is cancelled.
    static void arm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent are used every time, so FLAG_UPDATE_CURRENT replaces
        // the one pending alarm rather than adding more, and cancel matches it.
        PendingIntent tick = PendingIntent.getBroadcast(c, 0, new Intent(c, BrivevoWidget.class).setAction(TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        boolean placed = false;
        // Checks all kinds, not just the caller's class, because one alarm serves every widget.
        for (Class<?> type : TYPES) placed |= m.getAppWidgetIds(new ComponentName(c, type)).length > 0;
        if (!placed) {
            am.cancel(tick);
            return;
        }
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        // Calendar.add moves by a calendar day, so midnight stays correct on days of 23 or 25
        // hours.
        midnight.setTimeInMillis(WidgetArt.startOfDay(now));
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        long at = midnight.getTimeInMillis();
        WidgetArt.Prayers s = WidgetArt.prayers(c, UiLocale.language(c), now);
        if (s.next != null) at = Math.min(at, s.next.at);
        // While the half hour after an adhan is running, its end can come before the next prayer.
        // For example, with an adhan at 12:00, a tick at 12:10 and the next prayer at 15:30, the
        // alarm is set for 12:30.
        if (s.sinceAdhan(now) != null) at = Math.min(at, s.previous.at + WidgetArt.AFTER_WINDOW);
        // RTC rather than RTC_WAKEUP, so a sleeping device gets the tick only when it wakes. The
        // exact form is used only when exact() allows it.
        if (exact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC, at, tick);
        else am.setAndAllowWhileIdle(AlarmManager.RTC, at, tick);
    }

    // A countdown is only shown when the widget can be re-rendered exactly when it runs out.
    static boolean exact(Context c) {
        // views asks the same question before it shows a countdown, so a countdown appears only
        // when the alarm that replaces it can be exact.
        return PrayerScheduler.exact(c);
    }

    static String language(Context c, int id) {
        String lang = c.getSharedPreferences("widgets", Context.MODE_PRIVATE).getString(id + ".language", "app");
        // The stored value "app", which is also the default, means the widget follows the app's
        // own UI language.
        return "app".equals(lang) ? UiLocale.language(c) : lang;
    }

    static JSONObject read(Context c, String asset) throws Exception {
        try (InputStream in = c.getAssets().open(asset)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read reports no bytes, then decodes the whole asset as UTF-8 before
            // parsing.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        }
    }

    static String format(long ms, String pattern, Locale locale, TimeZone zone) {
        // A fresh formatter for each call, with its locale and zone set here, so no formatter
        // state is shared between calls.
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(zone);
        return f.format(new Date(ms));
    }

    static String time(Context c, long ms, Locale locale, TimeZone zone) {
        // Follows the device's 12/24-hour setting, giving for example "18:05" or "6:05 PM".
        return format(ms, DateFormat.is24HourFormat(c) ? "HH:mm" : "h:mm a", locale, zone);
    }

    // The long date, in the Umm al-Qura calendar when hijri is set.
    static String date(long ms, Locale locale, TimeZone zone, boolean hijri) {
        ULocale l = ULocale.forLocale(locale);
        // Adding the ICU calendar keyword to the locale is what switches the long format to Umm
        // al-Qura dates.
        if (hijri) l = l.setKeywordValue("calendar", "islamic-umalqura");
        android.icu.text.DateFormat f = android.icu.text.DateFormat.getDateInstance(android.icu.text.DateFormat.LONG, l);
        // The zone is rebuilt by ID because ICU formatters take ICU TimeZone objects, not
        // java.util ones.
        f.setTimeZone(android.icu.util.TimeZone.getTimeZone(zone.getID()));
        return f.format(new Date(ms));
    }

    static RemoteViews views(Context c, int id, String kind, int w, int h, long now) throws Exception {
        // Every painted kind returns here; the code that follows serves only prayer, date and
        // daily.
        if (WidgetArt.handles(kind)) return WidgetArt.render(c, id, kind, w, h, now);
        SharedPreferences prefs = c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        String lang = language(c, id);
        Locale locale = Locale.forLanguageTag(lang);
        String setting = prefs.getString(id + ".theme", "dark");
        WidgetArt.Theme theme = WidgetArt.theme(kind, setting);
        // From 180 × 110 dp the text is larger and may run to more lines.
        RemoteViews v = new RemoteViews(c.getPackageName(),
                w >= 180 && h >= 110 ? R.layout.brivevo_widget_responsive : R.layout.brivevo_widget);
        // Any theme value other than "light" or "clear", including an unknown one, gets the dark
        // background.
        v.setInt(R.id.widget_root, "setBackgroundResource", "light".equals(setting) ? R.drawable.widget_light
                : "clear".equals(setting) ? R.drawable.widget_clear : R.drawable.widget_dark);
        // The widget id in the action makes each widget's intent distinct. Together with request
        // code id + 10000, this stops widgets from overwriting each other's PendingIntent extras.
        Intent open = new Intent(c, MainActivity.class)
                .setAction("com.brivevo.app.OPEN_WIDGET." + id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RemoteViews top;
        String title, footer;
        if (kind.equals("prayer")) {
            top = new RemoteViews(c.getPackageName(), R.layout.brivevo_widget_top_prayer);
            WidgetArt.Prayers s = WidgetArt.prayers(c, lang, now);
            open.putExtra("openPrayer", true);
            // Without saved settings there is no next prayer to count toward, so the countdown
            // also needs configured.
            boolean countdown = s.configured && exact(c);
            if (!s.configured) {
                title = WidgetArt.t(c, lang, "افتح مصحفي لمراجعة الموقع والمواقيت");
                footer = "";
            } else {
                title = countdown ? WidgetArt.t(c, lang, "متبقي على {0}", s.next.name) : s.next.name;
                // The city is appended only when it is non-empty, so there is no trailing
                // separator.
                footer = time(c, s.next.at, locale, s.zone) + (s.city.isEmpty() ? "" : " · " + s.city);
            }
            top.setViewVisibility(R.id.widget_countdown, countdown ? View.VISIBLE : View.GONE);
            if (countdown) {
                top.setChronometerCountDown(R.id.widget_countdown, true);
                // The chronometer base is on the elapsedRealtime clock, so the remaining
                // wall-clock time is added to it. For example, a prayer 90 minutes away gives a
                // base of elapsedRealtime + 5,400,000, counting down.
                top.setChronometer(R.id.widget_countdown, SystemClock.elapsedRealtime() + (s.next.at - now), null, true);
                top.setTextColor(R.id.widget_countdown, theme.ink);
            }
        } else {
            top = new RemoteViews(c.getPackageName(), R.layout.brivevo_widget_top_general);
            if (kind.equals("date")) {
                title = date(now, locale, TimeZone.getDefault(), true);
                footer = date(now, locale, TimeZone.getDefault(), false);
            } else {
                // daily: one verse or one dhikr a day, in the file's order.
                boolean dhikr = "dhikr".equals(prefs.getString(id + ".content", "verse"));
                JSONArray list = WidgetArt.verses(c).getJSONArray(dhikr ? "dhikr" : "verse");
                // dailyIndex picks one entry from the list length and the current time, so all
                // daily widgets show the same item for that moment.
                JSONObject item = list.getJSONObject(WidgetArt.dailyIndex(list.length(), now));
                title = WidgetArt.t(c, lang, dhikr ? "ذكر اليوم" : "آية اليوم");
                footer = item.optString("text") + "\n" + item.optString("reference");
            }
        }
        top.setTextViewText(R.id.widget_prayer_row, title);
        top.setTextColor(R.id.widget_prayer_row, theme.accent);
        // The panel is cleared first so each render holds exactly one top view.
        v.removeAllViews(R.id.widget_panel);
        v.addView(R.id.widget_panel, top);
        v.setTextViewText(R.id.widget_footer, footer);
        v.setTextColor(R.id.widget_footer, theme.ink);
        // Screen readers get the title and footer as one sentence for the whole widget.
        v.setContentDescription(R.id.widget_root, title + ". " + footer);
        v.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(c, id + 10000, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }
}
