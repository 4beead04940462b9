/*
 * Paints one home-screen widget of one of nine kinds (prayer times, a prayer countdown, adhkar, a
 * Quranic dua, the reading page, the day name, the moon phase, upcoming Hijri occasions and a
 * two-calendar month grid) into a bitmap and wraps it in RemoteViews. `render` picks the language,
 * theme and bitmap scale, then builds a Painter and dispatches to one draw method. That method
 * paints through the Painter and fills an Output with the accessibility description, timer
 * instants, tap route and timer size. `render` reads that Output afterwards. Shared state is
 * limited to lazily loaded fonts and cached JSON sources, each filled once under the class lock.
 */
package com.brivevo.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.icu.text.DateTimePatternGenerator;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.IslamicCalendar;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Everything the home-screen widgets can draw. The content is a bitmap painted
// here and shown in a single image view.
final class WidgetArt {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WidgetArt() {
    }

    // ---------------------------------------------------------------------
    // Kinds.
    // ---------------------------------------------------------------------

    static final String[] KINDS = {"times", "counter", "adhkar", "dua", "page", "dayname", "moon", "occasions", "calendar"};

    /**
     * Linear scan of KINDS with `equals` on the listed name, so a null or unknown kind gives false
     * rather than throwing.
     */
    static boolean handles(String kind) {
        for (String k : KINDS) {
            if (k.equals(kind)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Colours: gradient top and bottom, text, secondary text, accent and chip
    // fill, as ARGB.
    // ---------------------------------------------------------------------

    static final class Theme {
        /**
         * ARGB colours: `top` and `bottom` are the card gradient ends and `top` also serves as the
         * text colour on an accent highlight. `chip` is the fill for cells and progress tracks.
         */
        final int top, bottom, ink, muted, accent, chip;
        /**
         * When set, the Painter skips the card background, adds a text shadow and uses a
         * translucent white highlight instead of the accent.
         */
        final boolean clear;

        Theme(int top, int bottom, int ink, int muted, int accent, int chip, boolean clear) {
            this.top = top;
            this.bottom = bottom;
            this.ink = ink;
            this.muted = muted;
            this.accent = accent;
            this.chip = chip;
            this.clear = clear;
        }
    }

    /**
     * Each constant lists top, bottom, ink, muted, accent and chip in constructor order; muted and
     * chip reuse ink or accent RGB at a lower alpha byte.
     */
    static final Theme EMERALD = new Theme(0xFF0F4A3A, 0xFF05231B, 0xFFFFFFFF, 0xA8FFFFFF, 0xFFE4C47F, 0x1AFFFFFF, false);
    static final Theme MIDNIGHT = new Theme(0xFF1C2747, 0xFF080D1C, 0xFFFFFFFF, 0x9EFFFFFF, 0xFFE9CE91, 0x17FFFFFF, false);
    static final Theme SAND = new Theme(0xFFFBF5E8, 0xFFEBDDBF, 0xFF3B2A12, 0x993B2A12, 0xFF9C6A1C, 0x1F9C6A1C, false);
    static final Theme PLUM = new Theme(0xFF4A2140, 0xFF1F0C1B, 0xFFFFFFFF, 0xA3FFFFFF, 0xFFF1CDA2, 0x1AFFFFFF, false);
    static final Theme INK = new Theme(0xFF23211D, 0xFF0E0D0B, 0xFFF5EEDD, 0x99F5EEDD, 0xFFD9B56A, 0x14FFFFFF, false);

    // No background at all; text gets a shadow so it stays readable on the
    // wallpaper.
    static final Theme CLEAR = new Theme(0x00000000, 0x00000000, 0xFFFFFFFF, 0xC8FFFFFF, 0xFFF0D9A4, 0x26FFFFFF, true);

    // ---------------------------------------------------------------------
    // Fonts.
    // ---------------------------------------------------------------------

    private static Typeface quran;
    /**
     * Set together with the other font fields in `fonts`, so a non-null `quran` means all of them
     * are ready.
     */
    private static Typeface naskh;
    private static Typeface ui;
    private static Typeface uiBold;
    private static Typeface number;
    private static Typeface numberBold;

    /**
     * Loads the three asset fonts and derives the bold and number faces on first use. Being
     * synchronized, concurrent renders cannot load twice or see a half-filled set. `render` calls
     * this before any drawing.
     */
    private static synchronized void fonts(Context c) {
        if (quran != null) return;
        quran = Typeface.createFromAsset(c.getAssets(), "quran.ttf");
        naskh = Typeface.createFromAsset(c.getAssets(), "reading-naskh.ttf");
        ui = Typeface.createFromAsset(c.getAssets(), "ui-arabic.ttf");
        // The weight-based `Typeface.create` exists from API 28, which gives a true 700 weight.
        // Older systems fall back to the BOLD style flag, which may be synthesised.
        uiBold = Build.VERSION.SDK_INT >= 28 ? Typeface.create(ui, 700, false) : Typeface.create(ui, Typeface.BOLD);
        number = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        numberBold = Typeface.create("sans-serif", Typeface.BOLD);
    }

    // ---------------------------------------------------------------------
    // Text and formatting.
    // ---------------------------------------------------------------------

    static String t(Context c, String lang, String ar, Object... args) {
        // Every user-visible string starts as Arabic source text and goes through this call with
        // the widget language and any `{0}`-style arguments.
        return UiLocale.textIn(c, lang, ar, args);
    }

    static String num(String lang, int v) {
        // Formats digits in the widget language's own numeral system, so Arabic widgets show
        // Arabic-Indic digits.
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(lang)).format(v);
    }

    static String time(Context c, long ms, String lang, TimeZone zone) {
        // Time-of-day text for prayer rows, in the zone saved with the prayer settings rather than
        // the device zone.
        return BrivevoWidget.time(c, ms, Locale.forLanguageTag(lang), zone);
    }

    /**
     * Turns a date skeleton such as "dMMMMy" into the locale's best pattern with ICU, so field
     * order and separators follow the language.
     */
    static String gregorian(long ms, String lang, String skeleton) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            SimpleDateFormat f = new SimpleDateFormat(
                    DateTimePatternGenerator.getInstance(new ULocale(lang)).getBestPattern(skeleton),
                    new ULocale(lang));
            return f.format(new Date(ms));
        }
        // Below API 24 the ICU classes are missing, so the skeleton is handed to the fallback
        // formatter as is, in the device zone.
        return BrivevoWidget.format(ms, skeleton, Locale.forLanguageTag(lang), TimeZone.getDefault());
    }

    static String hijriText(long ms, String lang, String skeleton) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // The `@calendar=islamic-umalqura` keyword makes the ICU formatter print Umm al-Qura
            // Hijri day, month and year instead of Gregorian ones.
            ULocale locale = new ULocale(lang + "@calendar=islamic-umalqura");
            String pattern = DateTimePatternGenerator.getInstance(locale).getBestPattern(skeleton);
            SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
            return f.format(new Date(ms));
        }
        // Before API 24 the helper's boolean flag is the only route to a Hijri date, and the
        // skeleton is ignored.
        return BrivevoWidget.date(ms, Locale.forLanguageTag(lang), TimeZone.getDefault(), true);
    }

    // ---------------------------------------------------------------------
    // Hijri calendar (Umm al-Qura), available from API 24 on.
    // ---------------------------------------------------------------------

    static final double SYNODIC = 29.530588853;

    /**
     * Returns null below API 24, so callers (`hijriDay`, `occasions`, `drawOccasions`,
     * `drawCalendar`) must check for null before reading fields.
     */
    static Calendar hijri(long ms) {
        if (android.os.Build.VERSION.SDK_INT < 24) return null;
        IslamicCalendar cal = new IslamicCalendar();
        // The calculation type is set before the time, so the fields computed from `ms` use the
        // Umm al-Qura tables.
        cal.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        cal.setTimeInMillis(ms);
        return cal;
    }

    static int hijriDay(long ms) {
        Calendar cal = hijri(ms);
        // Zero stands for "no Hijri calendar here", since a real day of month starts at 1.
        return cal == null ? 0 : cal.get(Calendar.DAY_OF_MONTH);
    }

    // A running day number, so text rotates through its list in a fixed order.
    static int dailyIndex(int count, long now) {
        // A non-positive count yields 0 so empty lists never hit a modulo by zero; callers still
        // return before indexing an empty list.
        if (count <= 0) return 0;
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(now);
        // Multiplying the year by 366, more than any day-of-year, keeps numbers from separate
        // years apart. Within a year, consecutive days give consecutive values, so with count 5,
        // day-of-year 40 and 41 land on neighbouring items.
        return (day.get(java.util.Calendar.DAY_OF_YEAR) + day.get(java.util.Calendar.YEAR) * 366) % count;
    }

    /**
     * Splits each day into 24/hours slots and gives each slot its own index. The callers pass 2
     * and 4, both of which divide 24 evenly.
     */
    static int slotIndex(int count, int hours, long now) {
        if (count <= 0) return 0;
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.setTimeInMillis(now);
        int hour = day.get(java.util.Calendar.HOUR_OF_DAY);
        // Example with hours 2: there are 12 slots per day. A running day number of 5 at 13:00
        // gives 5·12 + 13/2 = 60 + 6 = 66, and with 10 items that is item 6. The item changes at
        // every even hour.
        return (dailyIndex(10000, now) * (24 / hours) + hour / hours) % count;
    }

    // ---------------------------------------------------------------------
    // Sources.
    // ---------------------------------------------------------------------

    private static JSONArray devotions;

    /**
     * Filters the shared devotions list to items whose "groups" array contains any requested
     * group, keeping file order. The first call reads the asset under the lock, and a read or
     * parse failure propagates to the caller.
     */
    static synchronized List<JSONObject> devotions(Context c, String... groups) throws Exception {
        if (devotions == null) {
            // Only the "items" array is kept; later calls reuse it without touching the asset
            // again.
            devotions = BrivevoWidget.read(c, "widget-devotions.json").getJSONArray("items");
        }
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < devotions.length(); i++) {
            JSONObject o = devotions.getJSONObject(i);
            JSONArray g = o.optJSONArray("groups");
            boolean hit = false;
            // `!hit` stops scanning an item's groups after the first match, so an item is added at
            // most once even when several groups match.
            for (int j = 0; g != null && j < g.length() && !hit; j++) {
                for (String want : groups) {
                    // `optString` gives a non-null string, so an item with a non-string group
                    // entry cannot throw here; an item with no "groups" array never matches.
                    if (want.equals(g.optString(j))) {
                        hit = true;
                        break;
                    }
                }
            }
            if (hit) out.add(o);
        }
        return out;
    }

    private static JSONObject verses;

    /**
     * Loaded once and shared, like the devotions cache; a failed first read leaves it null so the
     * next call tries again.
     */
    static synchronized JSONObject verses(Context c) throws Exception {
        if (verses == null) verses = BrivevoWidget.read(c, "widget-daily-verses.json");
        return verses;
    }

    /**
     * Parallel to ROW_NAMES by index, and in display order; `prayers` walks both together, so the
     * two arrays must stay the same length and order.
     */
    static final String[] ROW_KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    /**
     * Arabic source names; they are passed through `t` so the widget language decides what is
     * shown.
     */
    static final String[] ROW_NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    /**
     * One timed row of a day; `at` is an epoch-millisecond instant.
     */
    static final class Prayer {
        final String key, name;
        final long at;
        final boolean prayer;

        Prayer(String key, String name, long at) {
            this.key = key;
            this.name = name;
            this.at = at;
            // Sunrise is the only key marked as not a prayer, so it is listed and drawn but never
            // becomes next, following or previous.
            this.prayer = !"sunrise".equals(key);
        }
    }

    /**
     * The result of `prayers`: the rows to display plus the prayers around `now`, found across
     * every snapshot day.
     */
    static final class Prayers {
        String city = "";
        TimeZone zone = TimeZone.getDefault();
        final List<Prayer> today = new ArrayList<>();
        /**
         * `next` and `following` are the first two prayers after now, and `previous` is the last
         * one at or before now. Any of them stays null when no such prayer exists.
         */
        Prayer next, following, previous;
        /**
         * True only when a `next` prayer was found, which also means `today` is non-empty; draw
         * methods rely on that before dividing by its size.
         */
        boolean configured;

        /**
         * With an adhan at 12:00 and now at 12:20, 20 minutes is under the 30-minute window, so
         * the previous prayer is returned; at 12:30 it is null again.
         */
        Prayer sinceAdhan(long now) {
            return previous != null && now - previous.at < AFTER_WINDOW ? previous : null;
        }
    }

    // For half an hour after a prayer the widget switches from the countdown
    // towards it to a count-up from it.
    static final long AFTER_WINDOW = 30 * 60_000L;

    /**
     * Builds a Prayers from the saved settings and a calculated multi-day snapshot. Unconfirmed
     * settings or any exception give the default object with `configured` false, which the draw
     * methods show as a prompt to open the app.
     */
    static Prayers prayers(Context c, String lang, long now) {
        Prayers out = new Prayers();
        try {
            PrayerSettings s = PrayerSettings.load(c);
            // Nothing is computed until the user has confirmed their location and method.
            if (!s.json.optBoolean("confirmed")) return out;
            // The saved zone name decides how times are displayed; with no saved name the device
            // zone's ID is used.
            out.zone = TimeZone.getTimeZone(s.json.optString("timezone", TimeZone.getDefault().getID()));
            out.city = s.json.optString("city", "");
            JSONObject snap = PrayerCalculator.snapshot(s, now);
            JSONArray days = snap.getJSONArray("days");
            List<List<Prayer>> all = new ArrayList<>();
            List<Prayer> flat = new ArrayList<>();
            // Each snapshot day becomes one row of whichever of the six keys that day actually
            // has; `flat` collects only the prayers across all days, in day order.
            for (int d = 0; d < days.length(); d++) {
                JSONObject day = days.getJSONObject(d);
                List<Prayer> row = new ArrayList<>();
                for (int i = 0; i < ROW_KEYS.length; i++) {
                    // Missing keys are skipped rather than failing, so a row can hold fewer than
                    // six entries.
                    if (day.has(ROW_KEYS[i])) {
                        row.add(new Prayer(ROW_KEYS[i], t(c, lang, ROW_NAMES[i]), day.getLong(ROW_KEYS[i])));
                    }
                }
                all.add(row);
                // `flat` is built in snapshot order, which the next/following/previous search
                // below depends on.
                for (Prayer p : row) if (p.prayer) flat.add(p);
            }
            // Sunrise is left out, so "next" is always a prayer.
            for (Prayer p : flat) {
                // The first prayer after now becomes `next`, the second becomes `following`.
                // `previous` keeps being overwritten, so it ends as the latest prayer at or before
                // now.
                if (p.at > now && out.next == null) out.next = p;
                else if (p.at > now && out.next != null && out.following == null) out.following = p;
                // This test is separate from the if-else chain above, so each prayer is checked
                // against both sides of now.
                if (p.at <= now) out.previous = p;
            }
            // Show the first day that still has a prayer ahead, otherwise the
            // last day.
            List<Prayer> show = all.isEmpty() ? new ArrayList<Prayer>() : all.get(all.size() - 1);
            // Scans the days in order and stops at the first that has a prayer still ahead.
            // Example: after the last prayer of day one, day two is shown.
            for (List<Prayer> row : all) {
                boolean ahead = false;
                for (Prayer p : row) if (p.prayer && p.at > now) {
                    ahead = true;
                    break;
                }
                // Without any day ahead the fallback chosen above, the last day, stays in place.
                if (ahead) {
                    show = row;
                    break;
                }
            }
            // Copies the chosen row, which may include sunrise, into the list that the draw
            // methods lay out.
            out.today.addAll(show);
            // Set last, so an exception anywhere above leaves the widget unconfigured rather than
            // half filled.
            out.configured = out.next != null;
        } catch (Exception ignored) {
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Rendering.
    // ---------------------------------------------------------------------

    static RemoteViews render(Context c, int id, String kind, int w, int h, long now) throws Exception {
        // Fonts are loaded before any Painter call uses the static typefaces.
        fonts(c);
        // Per-widget settings are stored under keys prefixed with the widget id, such as
        // "<id>.theme".
        SharedPreferences prefs = c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
        String lang = BrivevoWidget.language(c, id);
        // Only Arabic and Urdu are laid out right to left; every other language uses left-to-right
        // alignment and column order.
        boolean rtl = lang.equals("ar") || lang.equals("ur");
        // "dark", the default, matches neither override in `theme`, so it resolves to the per-kind
        // colour scheme.
        Theme theme = theme(kind, prefs.getString(id + ".theme", "dark"));
        // Very small reported sizes are raised to 110 by 70 dp so the fixed paddings and font
        // sizes still fit.
        float dp = Math.max(110, w);
        float dpH = Math.max(70, h);
        // Drawn at the screen density, kept between 1.5 and 2.
        float density = Math.min(2f, Math.max(1f, c.getResources().getDisplayMetrics().density));
        // Combined with the clamp above, the scale is 1.5 to 2 pixels per dp. A 250 by 110 dp
        // widget on a dense screen becomes a 500 by 220 pixel bitmap.
        float scale = Math.max(1.5f, density);
        Bitmap bmp = Bitmap.createBitmap(
                Math.round(dp * scale), Math.round(dpH * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // After this scale, every drawing coordinate below is in dp, which matches Painter's `w`
        // and `h`.
        canvas.scale(scale, scale);
        // The Painter receives the dp size, not the pixel size, so its layout maths never sees the
        // density.
        Painter p = new Painter(canvas, dp, dpH, rtl, theme, lang);
        // The background is drawn first so that content drawn by the kind method lies on top of
        // it.
        p.background();

        Output out = new Output();
        // The switch has no case for "calendar"; it and any other unmatched kind fall to the
        // default and draw the month calendar.
        switch (kind) {
            case "times":
                drawTimes(c, p, now, out);
                break;
            case "counter":
                drawCounter(c, p, now, out);
                break;
            case "adhkar":
                drawAdhkar(c, p, now, out);
                break;
            case "dua":
                drawDua(c, p, now, out);
                break;
            case "page":
                drawPage(c, p, out);
                break;
            case "dayname":
                drawDayName(c, p, now, out);
                break;
            case "moon":
                drawMoon(c, p, now, out);
                break;
            case "occasions":
                drawOccasions(c, p, now, out);
                break;
            default:
                drawCalendar(c, p, now, out);
        }

        // A single fixed layout holds the image, the chronometer and the clickable root for every
        // kind.
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.brivevo_widget_canvas);
        v.setImageViewBitmap(R.id.widget_art, bmp);
        // The bitmap itself is opaque to screen readers, so the text collected in
        // `out.description` is what they announce.
        v.setContentDescription(R.id.widget_art, out.description);

        // The live timer the launcher keeps moving. A count-up is always shown;
        // a countdown needs API 24 and permission for exact alarms.
        boolean exact = BrivevoWidget.exact(c);
        // A count-up is shown at any API level; only the direction switch needs API 24, and older
        // systems count up by default.
        if (out.countUpFrom > 0) {
            v.setViewVisibility(R.id.widget_countdown, View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 24) v.setChronometerCountDown(R.id.widget_countdown, false);
            // The chronometer measures from `elapsedRealtime`. Setting the base `now -
            // countUpFrom` ms in the past makes it start at the time already elapsed since the
            // adhan.
            v.setChronometer(R.id.widget_countdown,
                    SystemClock.elapsedRealtime() - (now - out.countUpFrom), null, true);
        } else if (out.countdownTo > now && Build.VERSION.SDK_INT >= 24 && exact) {
            v.setViewVisibility(R.id.widget_countdown, View.VISIBLE);
            v.setChronometerCountDown(R.id.widget_countdown, true);
            // The base lies `countdownTo - now` ms in the future, so in countdown mode the
            // chronometer shows the time remaining.
            v.setChronometer(R.id.widget_countdown,
                    SystemClock.elapsedRealtime() + (out.countdownTo - now), null, true);
        } else {
            // With neither timer set the view is removed from layout rather than left empty.
            v.setViewVisibility(R.id.widget_countdown, View.GONE);
        }
        // Set on every render, including when the timer is hidden, so it matches the theme when it
        // later appears.
        v.setTextColor(R.id.widget_countdown, theme.ink);
        // Size comes from the draw method's Output, defaulting to 16 sp.
        v.setTextViewTextSize(R.id.widget_countdown, TypedValue.COMPLEX_UNIT_SP, out.timerSize);

        // The whole widget opens the app somewhere.
        Intent open = new Intent(c, MainActivity.class)
                .setAction("com.brivevo.app.OPEN_WIDGET." + id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras tell the activity which screen to open; the prayer flag and the route can
        // both be present.
        if (out.openPrayer) open.putExtra("openPrayer", true);
        if (out.route != null) open.putExtra("widgetRoute", out.route);
        // The per-widget action string and the request code `id + 10000` keep each widget's
        // PendingIntent distinct. With FLAG_UPDATE_CURRENT a later render replaces the extras of
        // the same widget's intent instead of creating a new one.
        v.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(c, id + 10000, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    /**
     * The "clear" and "light" settings apply to every kind; any other setting uses the kind's own
     * dark scheme.
     */
    static Theme theme(String kind, String setting) {
        if ("clear".equals(setting)) return CLEAR;
        if ("light".equals(setting)) return SAND;
        // "dayname" is the one kind whose default is the light SAND scheme; unknown kinds, as well
        // as "adhkar" and "page", fall to EMERALD.
        switch (kind) {
            case "times":
            case "calendar":
            case "moon":
                return MIDNIGHT;
            case "counter":
                return INK;
            case "dua":
            case "occasions":
                return PLUM;
            case "dayname":
                return SAND;
            default:
                return EMERALD;
        }
    }

    // ---- time -----------------------------------------------------------

    static void drawTimes(Context c, Painter p, long now, Output out) {
        // Any tap on this kind opens the prayer screen, even when the settings are not configured.
        Prayers s = prayers(c, p.lang, now);
        out.openPrayer = true;
        if (!s.configured) {
            notConfigured(c, p, out);
            return;
        }
        float pad = 14f;
        StringBuilder desc = new StringBuilder();
        // Three layouts: small (narrow or short) and large both use stacked rows, and anything
        // between uses a row of cells. `small` and `large` can never both be true.
        boolean small = small(p);
        boolean large = large(p);
        if (!small && !large) {
            // Medium size: one cell per prayer, the next one highlighted.
            float y = p.header(s.city.isEmpty() ? t(c, p.lang, "مواقيت الصلاة") : s.city,
                    t(c, p.lang, "متبقي على {0}", s.next.name), pad);
            float top = y + 4f;
            // Leaves 34 dp below the cells for the chronometer.
            float ch = p.h - top - 34f;
            int n = s.today.size();
            for (int i = 0; i < n; i++) {
                Prayer pr = s.today.get(i);
                boolean on = pr == s.next;
                // The cell strip starts 4 dp outside the padding on each side, so each cell is (w
                // − 20) / n wide; `column` mirrors the order in RTL.
                float x = p.column(i, n, pad - 4f, p.w - pad * 2 + 8);
                float cellW = (p.w - pad * 2 + 8) / n;
                p.pill(x + 2, top, cellW - 4, ch, 12f, p.theme.chip);
                // Only the next prayer's cell gets the highlight, which also supplies its text
                // colour.
                int ink = on ? p.highlight(x + 2, top, cellW - 4, ch, 12f) : p.theme.ink;
                p.line(pr.name, x + 2, top + ch * 0.22f, cellW - 4, 11f, ink, on ? uiBold : ui, Painter.CENTER);
                // The cells use the compact clock format from `shortTime`, while the description
                // uses the full `time` format.
                p.line(shortTime(c, pr.at, p.lang, s.zone), x + 2, top + ch * 0.55f, cellW - 4, 13f, ink, numberBold, Painter.CENTER);
                desc.append(pr.name).append(' ').append(time(c, pr.at, p.lang, s.zone)).append(". ");
            }
            // The medium layout is the only layout of this kind that sets a countdown target, so
            // the other layouts show no timer.
            out.countdownTo = s.next.at;
            out.timerSize = 14f;
        } else {
            // In the large layout the trailing header text is the city, and small omits it.
            float y = p.header(t(c, p.lang, "مواقيت الصلاة"), large ? s.city : null, pad);
            if (large) {
                // The Hijri date under the title.
                p.line(hijriText(now, p.lang, "EEEEdMMMMy"), pad, y, p.w - pad * 2, 12f, p.theme.ink, ui, Painter.START);
                y += 24f;
            }
            // Rows shrink to fit: for example in a small layout with y = 34, h = 150 and six rows,
            // (150 − 34 − 14) / 6 = 17 dp, below the 22 dp cap.
            float rowH = Math.min(large ? 40f : 22f, (p.h - y - pad) / s.today.size());
            for (Prayer pr : s.today) {
                boolean on = pr == s.next;
                boolean done = !on && pr.at <= now;
                // Passed prayers are dimmed; the next one is highlighted.
                int ink = on ? p.highlight(pad - 4, y, p.w - pad * 2 + 8, rowH - 2, 8f) : p.theme.ink;
                // Replaces the alpha byte: past prayers drop to 0x8C (about 55 %), others become
                // fully opaque, including the highlight text colour.
                ink = (ink & 0xFFFFFF) | (done ? 0x8C000000 : 0xFF000000);
                float ts = large ? 16f : 11.5f;
                // Centres the text vertically, treating a line as 1.35 times the font size.
                float ty = y + (rowH - 2 - ts * 1.35f) / 2f;
                p.line(pr.name, pad + 2, ty, p.w - pad * 2 - 4, ts, ink, on ? uiBold : ui, Painter.START);
                // Name and time share one box, the name aligned to the start edge and the time to
                // the end edge, so they sit on opposite sides of the row.
                p.line(time(c, pr.at, p.lang, s.zone), pad + 2, ty, p.w - pad * 2 - 4, ts, ink,
                        on ? numberBold : number, Painter.END);
                y += rowH;
                desc.append(pr.name).append(' ').append(time(c, pr.at, p.lang, s.zone)).append(". ");
            }
        }
        out.description = desc.toString();
    }

    static String shortTime(Context c, long at, String lang, TimeZone zone) {
        // Drops the am/pm marker in 12-hour mode to fit narrow cells; the choice follows the
        // device's 24-hour setting.
        String pattern = DateFormat.is24HourFormat(c) ? "HH:mm" : "h:mm";
        return BrivevoWidget.format(at, pattern, Locale.forLanguageTag(lang), zone);
    }

    /**
     * Shows either a countdown to the next prayer or, within half an hour after an adhan, a
     * count-up from it; at 280 dp or wider the day's rows fill the other half.
     */
    static void drawCounter(Context c, Painter p, long now, Output out) {
        Prayers s = prayers(c, p.lang, now);
        out.openPrayer = true;
        if (!s.configured) {
            notConfigured(c, p, out);
            return;
        }
        float pad = 14f;
        boolean wide = p.w >= 280;
        float left = wide ? p.w * 0.5f : p.w;
        // In RTL the text half moves to the right side, and the list below is then placed in the
        // left half.
        float origin = wide && p.rtl ? p.w - left : 0;
        Prayer prayed = s.sinceAdhan(now);
        // The count-up branch wins over the countdown while the previous prayer is inside the
        // window, so only one of the two timer fields is set.
        if (prayed != null) {
            // Shortly after the adhan, count up from it instead of down to the
            // next prayer.
            p.line("✓ " + t(c, p.lang, "حان وقت الصلاة"), origin + pad, pad, left - pad * 2, 11.5f,
                    p.theme.muted, ui, Painter.START);
            // Clear cards get a lighter green so the name stays readable on the wallpaper.
            p.line(prayed.name, origin + pad, pad + 26, left - pad * 2, 26f,
                    p.theme.clear ? 0xFFB9F5CF : 0xFF7FD3A0, uiBold, Painter.START);
            p.line(t(c, p.lang, "مضى على الأذان"), origin + pad, pad + 66, left - pad * 2, 11f,
                    p.theme.muted, ui, Painter.START);
            out.countUpFrom = prayed.at;
            out.description = t(c, p.lang, "أُذّن لصلاة {0}", prayed.name);
        } else {
            p.line(t(c, p.lang, "متبقي على الأذان"), origin + pad, pad, left - pad * 2, 11.5f, p.theme.muted,
                    ui, Painter.START);
            p.line(s.next.name, origin + pad, pad + 26, left - pad * 2, 26f, p.theme.accent, uiBold, Painter.START);
            p.line(time(c, s.next.at, p.lang, s.zone), origin + pad, pad + 66, left - pad * 2, 12f,
                    p.theme.muted, number, Painter.START);
            out.countdownTo = s.next.at;
            out.description = t(c, p.lang, "متبقي على {0}", s.next.name);
        }
        // Both branches use the larger 22 sp chronometer.
        out.timerSize = 22f;
        if (wide) {
            float x = p.rtl ? pad : p.w * 0.5f + 4;
            float w2 = p.w * 0.5f - pad - 4;
            // Rows cap at 22 dp and shrink when the card is too short for all of `today`.
            float rowH = Math.min(22f, (p.h - pad * 2) / s.today.size());
            float y = pad;
            for (Prayer pr : s.today) {
                boolean on = pr == s.next;
                // Passed prayers are dimmed and ticked; the next one is highlighted.
                int ink = on ? p.highlight(x - 4, y, w2 + 8, rowH - 2, 7f) : p.theme.ink;
                // Past prayers keep their RGB but drop to alpha 0x8C; the highlighted next prayer
                // is never dimmed.
                if (!on && pr.at <= now) ink = (ink & 0xFFFFFF) | 0x8C000000;
                p.line((pr.at <= now && !on ? "✓ " : "") + pr.name, x, y + (rowH - 2 - 15f) / 2,
                        w2, 11f, ink, on ? uiBold : ui, Painter.START);
                p.line(time(c, pr.at, p.lang, s.zone), x, y + (rowH - 2 - 15f) / 2, w2, 11f, ink, number,
                        Painter.END);
                y += rowH;
            }
        }
    }

    // A compact name for the part of the day, read off the prayer already
    // passed or the hour on the clock.
    static String period(Prayers s, long now) {
        // The passed prayer wins over the clock; isha and any other key fall to "sleep". Sunrise
        // is never `previous`, because it is not a prayer.
        if (s.configured && s.previous != null) {
            switch (s.previous.key) {
                case "fajr":
                case "dhuhr":
                    return "morning";
                case "asr":
                case "maghrib":
                    return "evening";
                default:
                    return "sleep";
            }
        }
        // Without prayer data the device hour decides: 04:00 to 14:59 is morning, 15:00 to 19:59
        // evening, and the rest of the day sleep.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(now);
        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        // At 15:00 the first test fails and the second matches, so 15:00 counts as evening.
        if (hour >= 4 && hour < 15) return "morning";
        if (hour >= 15 && hour < 20) return "evening";
        return "sleep";
    }

    // ---- things to read or say ------------------------------------------

    static void drawAdhkar(Context c, Painter p, long now, Output out) throws Exception {
        // The period string doubles as the devotion group name and as part of the tap route.
        String period = period(prayers(c, p.lang, now), now);
        String title = t(c, p.lang, period.equals("morning") ? "أذكار الصباح"
                : period.equals("evening") ? "أذكار المساء" : "أذكار النوم");
        // Only items tagged with the period's group are shown, in file order.
        List<JSONObject> all = devotions(c, period);
        out.route = "adhkar-" + period;
        out.description = title;
        float pad = 14f;
        boolean large = large(p);
        // A sun, moon or star glyph matching the period precedes the title.
        String mark = period.equals("morning") ? "☀" : period.equals("evening") ? "☾" : "✦";
        p.line(mark + "  " + title, pad, pad - 2, p.w - pad * 2, 15f, p.theme.ink, uiBold, Painter.START);
        // With no matching items only the title line is drawn.
        if (all.isEmpty()) return;
        // Large cards list up to four items. Each block height is the space left divided by that
        // count, so two items share the space in two tall blocks.
        if (large) {
            // Up to four, one below the other.
            float y = pad + 30;
            // `all` is non-empty here, so the divisor is at least 1.
            float blockH = (p.h - y - pad) / Math.min(4, all.size());
            for (int i = 0; i < Math.min(4, all.size()); i++) {
                JSONObject z = all.get(i);
                p.pill(pad - 4, y, p.w - pad * 2 + 8, blockH - 6, 10f, p.theme.chip);
                p.line(z.optString("title"), pad + 4, y + 6, p.w - pad * 2 - 8, 11f, p.theme.accent, uiBold,
                        Painter.START);
                // A repeat count of 1 or less, or a missing one (read as 0), shows no multiplier.
                int count = z.optInt("count");
                if (count > 1) {
                    p.line("× " + num(p.lang, count), pad + 4, y + 6, p.w - pad * 2 - 8, 11f, p.theme.accent,
                            number, Painter.END);
                }
                p.text(z.optString("text"), pad + 4, y + 24, p.w - pad * 2 - 8, 14f, p.theme.ink, naskh, Painter.START,
                        2, blockH - 34);
                y += blockH;
            }
            return;
        }
        // One at a time, changing every two hours.
        JSONObject zikr = all.get(slotIndex(all.size(), 2, now));
        int count = zikr.optInt("count");
        // The multiplier is drawn at the end edge of the title row and is left off on small cards.
        if (count > 1 && !small(p)) {
            p.line("× " + num(p.lang, count), pad, pad, p.w - pad * 2, 11f, p.theme.accent, number, Painter.END);
        }
        // The body starts below the title, and the space left above the tap hint bounds its
        // height.
        float y = pad + 28;
        // Up to six lines are allowed; `text` shrinks the font until they fit or size 7 is
        // reached.
        p.text(zikr.optString("text"), pad, y, p.w - pad * 2, small(p) ? 15f : 18f, p.theme.ink, naskh,
                Painter.START, 6, p.h - y - pad - 18);
        p.line(t(c, p.lang, "اضغط لقراءة الأذكار كاملة"), pad, p.h - pad - 14, p.w - pad * 2, 10f, p.theme.muted,
                ui, Painter.START);
    }

    static void drawDua(Context c, Painter p, long now, Output out) throws Exception {
        // Duas are the devotion items tagged with the "quran" group.
        List<JSONObject> all = devotions(c, "quran");
        out.route = "adhkar-quran";
        float pad = 14f;
        float y = p.header(t(c, p.lang, "دعاء من القرآن"), null, pad);
        if (all.isEmpty()) return;
        // The dua changes every four hours, giving six slots a day.
        JSONObject dua = all.get(slotIndex(all.size(), 4, now));
        // The font is 28, 22 or 18 for large, medium and small cards.
        float size = large(p) ? 28f : (small(p) ? 18f : 22f);
        p.text(dua.optString("text"), pad, y + 2, p.w - pad * 2, size, p.theme.ink, quran, Painter.CENTER, 8,
                p.h - y - pad - 22);
        p.line(dua.optString("reference"), pad, p.h - pad - 13, p.w - pad * 2, 9.5f, p.theme.accent,
                ui, Painter.CENTER);
        out.description = dua.optString("text");
    }

    // ---- the page you are on --------------------------------------------

    static void drawPage(Context c, Painter p, Output out) {
        // The tap always opens the reader, whatever the stored state.
        out.route = "reader";
        JSONObject r;
        // A missing preference gives "{}", and malformed JSON falls back to an empty object, so
        // every field below uses its default.
        try {
            r = new JSONObject(c.getSharedPreferences("widgets", Context.MODE_PRIVATE)
                    .getString("reading", "{}"));
        } catch (Exception e) {
            r = new JSONObject();
        }
        boolean started = r.optBoolean("started");
        // The page is clamped into 1–604, which the progress maths below needs to stay within the
        // bar.
        int page = Math.max(1, Math.min(604, r.optInt("page", 1)));
        // Only a lower bound is applied to the juz number.
        int juz = Math.max(1, r.optInt("juz", 1));
        // Without a stored surah the default name stands in, matching the page-1 default.
        String surah = r.optString("surah", "الفاتحة");
        float pad = 14f;
        // The header differs depending on whether reading has started.
        float y = p.header(t(c, p.lang, started ? "تابع من حيث وصلت" : "ابدأ رحلتك مع القرآن"), null, pad);
        String name = t(c, p.lang, "سورة {0}", surah);
        p.line(name, pad, y + 4, p.w - pad * 2,
                small(p) ? 24f : 30f, p.theme.accent, quran, Painter.START);
        String detail = t(c, p.lang, "صفحة {0} · الجزء {1}", num(p.lang, page), num(p.lang, juz));
        p.line(detail, pad,
                y + (small(p) ? 46 : 54), p.w - pad * 2, 12f, p.theme.ink, ui, Painter.START);
        // How far through the Mushaf that page is.
        float barY = p.h - pad - 26;
        p.pill(pad, barY, p.w - pad * 2, 5, 3f, p.theme.chip);
        // The filled part is page/604 of the bar. For page 302 that is half the width; the label
        // rounds 302·100/604 to 50.
        float done = (p.w - pad * 2) * page / 604f;
        // In RTL the fill is anchored to the right edge so it grows right to left.
        p.pill(p.rtl ? p.w - pad - done : pad, barY, done, 5, 3f, p.theme.accent);
        p.line(t(c, p.lang, "{0}٪ من المصحف", num(p.lang, Math.round(page * 100f / 604))),
                pad, barY + 9, p.w - pad * 2, 10f, p.theme.muted, ui, Painter.START);
        out.description = name + ". " + detail;
    }

    // ---- the name of the day --------------------------------------------

    static void drawDayName(Context c, Painter p, long now, Output out) {
        // The day name is formatted in Arabic whatever the widget language; the two dates below it
        // do follow that language.
        String day = BrivevoWidget.format(now, "EEEE", new Locale("ar"), TimeZone.getDefault());
        // 280 dp wide is the threshold for a larger day name.
        float nameSize = p.w >= 280 ? 56f : 42f;
        // Places the name just above the middle, so the two date lines end up roughly centred
        // beneath it.
        float top = p.h / 2f - nameSize * 0.95f;
        p.line(day, 10, top, p.w - 20, nameSize, p.theme.accent, quran, Painter.CENTER);
        p.line(hijriText(now, p.lang, "dMMMMy"), 10, top + nameSize * 1.45f, p.w - 20, 12.5f, p.theme.ink, uiBold, Painter.CENTER);
        p.line(gregorian(now, p.lang, "dMMMMy"), 10, top + nameSize * 1.45f + 20, p.w - 20, 11f, p.theme.muted, ui, Painter.CENTER);
        out.description = day;
    }

    // ---- moon phases ----------------------------------------------------

    // The fraction of the lunar month elapsed: 0 is new, 0.5 is full.
    static double moonFraction(long now) {
        // Converts epoch milliseconds to a Julian day; 2440587.5 is the Julian day at the Unix
        // epoch.
        double jd = now / 86_400_000.0 + 2440587.5;
        // Julian day of a reference new moon.
        double ref = 2451550.1;
        // The age in days since the last new moon under a fixed mean synodic month. Java's `%`
        // keeps the sign of the dividend, so instants before the reference come out negative.
        double age = (jd - ref) % SYNODIC;
        // A negative remainder is shifted into 0 to SYNODIC.
        if (age < 0) age += SYNODIC;
        // Example: 14.765 days after a new moon, the result is 14.765 / 29.53 ≈ 0.5, which is
        // full.
        return age / SYNODIC;
    }

    static String moonName(Context c, String lang, double f) {
        String ar;
        // The new and full bands cover ±0.03 around 0 and 0.5, and the quarters cover ±0.03 around
        // 0.25 and 0.75. Crescent and gibbous names fill the spaces in between.
        if (f < 0.03 || f >= 0.97) ar = "محاق";
        else if (f < 0.22) ar = "هلال";
        else if (f < 0.28) ar = "التربيع الأول";
        else if (f < 0.47) ar = "أحدب متزايد";
        else if (f < 0.53) ar = "بدر";
        else if (f < 0.72) ar = "أحدب متناقص";
        else if (f < 0.78) ar = "التربيع الأخير";
        else ar = "هلال متناقص";
        return t(c, lang, ar);
    }

    /**
     * Draws a moon disc whose lit part follows phase fraction `f`: the whole dark disc first, then
     * the lit lune over it, then a faint outline.
     */
    static void moon(Canvas canvas, float cx, float cy, float r, double f, int lit, int shadow) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(shadow);
        canvas.drawCircle(cx, cy, r, p);
        // The terminator is an ellipse of semi-axis cos(angle); walk the two
        // arcs so the lit region is the half-disc plus or minus that ellipse.
        boolean waxing = f <= 0.5;
        double angle = 2 * Math.PI * f;
        // The terminator's horizontal semi-axis as a fraction of r. At f 0 it is 1 and the lune
        // has zero area; at 0.25 it is 0, so exactly half is lit; at 0.5 it is −1 and the whole
        // disc is lit.
        double k = Math.cos(angle);
        Path lunes = new Path();
        int steps = 48;
        double sign = waxing ? 1 : -1;
        // Half-disc on the lit side.
        for (int i = 0; i <= steps; i++) {
            double a = -Math.PI / 2 + Math.PI * i / steps;
            float x = cx + (float) (sign * Math.cos(a)) * r;
            float y = cy + r * (float) Math.sin(a);
            if (i == 0) lunes.moveTo(x, y);
            else lunes.lineTo(x, y);
        }
        // Goes back from the bottom to the top along the terminator ellipse, so the closed path
        // runs between the outer edge and the terminator.
        for (int i = 0; i <= steps; i++) {
            double a = Math.PI / 2 - Math.PI * i / steps;
            lunes.lineTo(cx + (float) (sign * k * Math.cos(a)) * r, cy + r * (float) Math.sin(a));
        }
        lunes.close();
        p.setColor(lit);
        canvas.drawPath(lunes, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.6f);
        // Outline in the lit colour's RGB at alpha 0x59, so the dark side's edge is visible on
        // dark cards.
        p.setColor((lit & 0xFFFFFF) | 0x59000000);
        canvas.drawCircle(cx, cy, r, p);
    }

    // Colours of the lit and the dark part of the moon disc.
    private static final int MOON_LIT = 0xFFF4E7C3;
    /**
     * The dark side is translucent white, so it tints whatever card colour lies beneath.
     */
    private static final int MOON_SHADOW = 0x1FFFFFFF;

    static void drawMoon(Context c, Painter p, long now, Output out) {
        double f = moonFraction(now);
        // Illuminated fraction (1 − cos 2πf) / 2 as a percentage: f = 0.25 gives 50 and f = 0.5
        // gives 100.
        int pct = (int) Math.round((1 - Math.cos(2 * Math.PI * f)) / 2 * 100);
        String name = moonName(c, p.lang, f);
        float pad = 14f;
        String illumination = t(c, p.lang, "الإضاءة {0}٪", num(p.lang, pct));
        // At 280 dp or wider the disc sits on the start side with text beside it; narrower cards
        // stack the text under the disc.
        if (p.w >= 280) {
            // The disc on one side; phase, date, illumination and the dates of
            // the next full and new moon on the other.
            float r = Math.min(48f, p.h / 2f - pad);
            // The disc goes on the right in RTL and on the left otherwise; the text column takes
            // the other side.
            float cx = p.rtl ? p.w - pad - r : pad + r;
            moon(p.canvas, cx, p.h / 2f, r, f, MOON_LIT, MOON_SHADOW);
            float x = p.rtl ? pad : pad * 2 + r * 2;
            // The width left after the disc and three paddings.
            float w2 = p.w - r * 2 - pad * 3;
            p.line(name, x, pad, w2, 17f, p.theme.accent, uiBold, Painter.START);
            p.line(hijriText(now, p.lang, "EEEEdMMMMy"), x, pad + 26, w2, 11f, p.theme.ink, ui, Painter.START);
            p.line(illumination, x, pad + 44, w2, 11f, p.theme.muted, ui, Painter.START);
            // Next full and next new moon as instants, shown as Gregorian dates at the end edge of
            // their rows.
            long bright = nextPhase(now, 0.5);
            long dark = nextPhase(now, 0.0);
            p.line("● " + t(c, p.lang, "البدر"), x, p.h - pad - 38, w2, 11f, p.theme.ink, ui, Painter.START);
            p.line(gregorian(bright, p.lang, "EEEdMMM"), x, p.h - pad - 38, w2, 11f, p.theme.muted, ui, Painter.END);
            p.line("○ " + t(c, p.lang, "المحاق"), x, p.h - pad - 18, w2, 11f, p.theme.ink, ui, Painter.START);
            p.line(gregorian(dark, p.lang, "EEEdMMM"), x, p.h - pad - 18, w2, 11f, p.theme.muted, ui, Painter.END);
        } else {
            // Narrow: the disc above, the text stacked under it.
            float r = Math.min(31f, p.h * 0.2f);
            // The narrow layout's radius is capped at 31 dp and 20 % of the height, so the text
            // below keeps room.
            moon(p.canvas, p.w / 2f, pad + r + 4, r, f, MOON_LIT, MOON_SHADOW);
            float y = pad + r * 2 + 12;
            p.line(name, 8, y, p.w - 16, 14f, p.theme.accent, uiBold, Painter.CENTER);
            p.line(hijriText(now, p.lang, "dMMMMy"), 8, y + 22, p.w - 16, 11f, p.theme.ink, ui, Painter.CENTER);
            p.line(illumination, 8, y + 39, p.w - 16, 10f, p.theme.muted, ui, Painter.CENTER);
        }
        out.description = name + ". " + illumination;
    }

    /**
     * Moves forward by the part of a mean synodic month needed to reach the target fraction.
     */
    static long nextPhase(long now, double target) {
        // Example: at fraction 0.6, a full moon (0.5) gives −0.1, which wraps to 0.9, about 26.6
        // days ahead; a new moon (0.0) gives −0.6, which wraps to 0.4, about 11.8 days ahead.
        double frac = target - moonFraction(now);
        // Anything within 0.01 after the target, which is about seven hours, also wraps to the
        // following cycle, so a phase that is just beginning is reported a month later.
        if (frac <= 0.01) frac += 1;
        return (long) (SYNODIC * frac * 86_400_000.0) + now;
    }

    // ---- occasions, counted down in days --------------------------------

    static final int[][] OCCASION_DATES = {{9, 1}, {10, 1}, {12, 1}, {12, 9}, {12, 10}, {1, 1}, {1, 10}};
    /**
     * Index-aligned with OCCASION_DATES, whose pairs are the 1-based Hijri month and the day.
     */
    static final String[] OCCASION_NAMES = {
            "رمضان", "عيد الفطر", "عشر ذي الحجة", "يوم عرفة", "عيد الأضحى", "رأس السنة الهجرية", "يوم عاشوراء"};

    // Days are counted between local midnights and rounded, so a clock change
    // does not gain or lose a day.
    static long startOfDay(long ms) {
        // Uses the device's default zone and calendar, like the other day helpers here.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static int daysBetween(long from, long to) {
        // Rounding absorbs 23- and 25-hour days. For example, 23 hours / 24 = 0.96 rounds to 1
        // day.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / 86_400_000.0);
    }

    /**
     * `days` is counted from today's local midnight to `date`; zero means the occasion is today.
     */
    static final class Occasion {
        final String name;
        final long date;
        final int days;

        Occasion(String name, long date, int days) {
            this.name = name;
            this.date = date;
            this.days = days;
        }
    }

    /**
     * For each fixed Hijri date, finds the first occurrence on or after today, trying this Hijri
     * year and then the next. The list is sorted by days remaining; it is empty below API 24.
     */
    static List<Occasion> occasions(Context c, String lang, long now) {
        List<Occasion> out = new ArrayList<>();
        Calendar today = hijri(now);
        if (today == null) return out;
        // EXTENDED_YEAR is used so that setting the year below is unambiguous.
        int year = today.get(Calendar.EXTENDED_YEAR);
        for (int i = 0; i < OCCASION_DATES.length; i++) {
            for (int y = year; y <= year + 1; y++) {
                // A fresh Umm al-Qura calendar per try; `clear()` wipes the fields so only the
                // year, month and day set below count.
                Calendar cand = hijri(now);
                cand.clear();
                cand.set(Calendar.EXTENDED_YEAR, y);
                // The table months are 1-based, while Calendar months are 0-based.
                cand.set(Calendar.MONTH, OCCASION_DATES[i][0] - 1);
                cand.set(Calendar.DAY_OF_MONTH, OCCASION_DATES[i][1]);
                // Midday, so the day is not decided by which side of a clock
                // change the instant lands on.
                cand.set(Calendar.HOUR_OF_DAY, 12);
                // The date is compared and stored as the local midnight of that day.
                long date = startOfDay(cand.getTimeInMillis());
                // An occasion today still qualifies, since its midnight equals today's.
                if (date >= startOfDay(now)) {
                    out.add(new Occasion(t(c, lang, OCCASION_NAMES[i]), date, daysBetween(now, date)));
                    // Stops after the first year that works, so each occasion appears at most
                    // once.
                    break;
                }
            }
        }
        // Ascending by days, so element 0 is the nearest occasion; subtraction cannot overflow at
        // day counts this small.
        Collections.sort(out, (a, b) -> a.days - b.days);
        return out;
    }

    /**
     * During Ramadan the headline counts days into the month and days left to Eid; otherwise it
     * counts down to the nearest occasion. Larger cards list further occasions underneath.
     */
    static void drawOccasions(Context c, Painter p, long now, Output out) {
        float pad = 14f;
        // Without the ICU Islamic calendar (below API 24) the card shows only the date line.
        Calendar today = hijri(now);
        if (today == null) {
            // Without the Islamic calendar, show just the date.
            p.line(BrivevoWidget.date(now, Locale.forLanguageTag(p.lang), TimeZone.getDefault(), true),
                    pad, p.h / 2f - 10, p.w - pad * 2, 13f, p.theme.ink, ui, Painter.CENTER);
            return;
        }
        String name, big, unit, detail;
        // IslamicCalendar.RAMADAN is the calendar's 0-based month constant, so it can be compared
        // to MONTH directly.
        if (today.get(Calendar.MONTH) == IslamicCalendar.RAMADAN) {
            int day = today.get(Calendar.DAY_OF_MONTH);
            // Example: day 12 of a 30-day Ramadan leaves 18 days.
            int left = Math.max(0, today.getActualMaximum(Calendar.DAY_OF_MONTH) - day);
            name = t(c, p.lang, "رمضان مبارك");
            big = num(p.lang, day);
            unit = t(c, p.lang, "من رمضان");
            detail = t(c, p.lang, "متبقي {0} يومًا على العيد", num(p.lang, left));
        } else {
            // The nearest future occasion heads the card.
            List<Occasion> all = occasions(c, p.lang, now);
            if (all.isEmpty()) return;
            Occasion next = all.get(0);
            name = next.name;
            // An occasion today shows the word for "today" and no unit.
            big = next.days == 0 ? t(c, p.lang, "اليوم") : num(p.lang, next.days);
            unit = next.days == 0 ? "" : t(c, p.lang, "يومًا");
            detail = hijriText(next.date, p.lang, "dMMMMy");
        }
        out.description = name + " " + big + " " + unit;
        // Small cards stack a header, the name and the count, with no list.
        if (small(p)) {
            float y = p.header(t(c, p.lang, "المناسبة القادمة"), null, pad);
            p.line(name, pad, y + 2, p.w - pad * 2, 24f, p.theme.accent, quran, Painter.START);
            p.line(big + "  " + unit, pad, y + 40, p.w - pad * 2, 30f, p.theme.ink, numberBold, Painter.START);
            p.line(detail, pad, p.h - pad - 14, p.w - pad * 2, 10.5f, p.theme.muted, ui, Painter.START);
            return;
        }
        // The name takes the start side at up to 60 % of the width, and the count sits at the end
        // edge of the same band.
        p.line(name, pad, pad - 2, p.w * 0.6f, 22f, p.theme.accent, quran, Painter.START);
        p.line(big + " " + unit, pad, pad + 2, p.w - pad * 2, 20f, p.theme.ink, numberBold, Painter.END);
        // The other occasions under the headline.
        List<Occasion> all = occasions(c, p.lang, now);
        float y = pad + 40;
        // Up to six further occasions on large cards, two on medium.
        int shown = 0, max = large(p) ? 6 : 2;
        float rowH = large(p) ? 36f : 24f;
        for (Occasion o : all) {
            // Skips the occasion already in the headline and stops adding once `max` rows are
            // shown, while still looping over the rest.
            if (o.name.equals(name) || shown == max) continue;
            shown++;
            String when = o.days == 0 ? t(c, p.lang, "اليوم") : t(c, p.lang, "{0} يومًا", num(p.lang, o.days));
            p.line(o.name, pad, y, p.w - pad * 2, 13f, p.theme.ink, ui, Painter.START);
            p.line(hijriText(o.date, p.lang, "dMMMM") + "   " + when, pad, y,
                    p.w - pad * 2, 11.5f, p.theme.muted, ui, Painter.END);
            y += rowH;
        }
        p.line(detail, pad, p.h - pad - 13, p.w - pad * 2, 10f, p.theme.muted, ui, Painter.START);
    }

    // ---- month calendar, Gregorian and Hijri at once --------------------

    static void drawCalendar(Context c, Painter p, long now, Output out) {
        // Draws the Hijri month and year and today's Gregorian date with a small moon, then a grid
        // of the Hijri month with each cell's Gregorian day in small type.
        float pad = 14f;
        // The header is drawn from formatted text even when this is null, but the grid is skipped
        // below API 24.
        Calendar hi = hijri(now);
        // The title width leaves 30 dp for the moon at the end corner.
        p.line(hijriText(now, p.lang, "MMMMy"), pad, pad - 2, p.w - pad * 2 - 30, 17f, p.theme.accent, uiBold, Painter.START);
        p.line(gregorian(now, p.lang, "EEEEdMMMMy"), pad, pad + 22, p.w - pad * 2 - 30, 11f, p.theme.muted, ui, Painter.START);
        moon(p.canvas, p.rtl ? pad + 13 : p.w - pad - 13, pad + 14, 13f, moonFraction(now), MOON_LIT, MOON_SHADOW);
        out.description = hijriText(now, p.lang, "EEEEdMMMMy");
        if (hi == null) return;
        // The number of days in the current Hijri month, 29 or 30 under Umm al-Qura.
        int daysInMonth = hi.getActualMaximum(Calendar.DAY_OF_MONTH);
        int today = hi.get(Calendar.DAY_OF_MONTH);
        // The first of the Hijri month, reached by stepping back whole days from now; the same
        // time of day carries over.
        long firstDay = now - (today - 1) * 86_400_000L;
        java.util.Calendar g = java.util.Calendar.getInstance();
        g.setTimeInMillis(firstDay);
        // Blank cells before day 1. Example: the week starts on Sunday (1) and day 1 falls on
        // Tuesday (3), so (3 − 1 + 7) % 7 = 2.
        int offset = (g.get(java.util.Calendar.DAY_OF_WEEK) - g.getFirstDayOfWeek() + 7) % 7;
        // Short weekday names are 1-based by Calendar day (Sunday = 1), and index 0 is unused.
        String[] dow = new DateFormatSymbols(Locale.forLanguageTag(p.lang)).getShortWeekdays();
        float top = pad + 44;
        float colW = (p.w - pad * 2 + 8) / 7f;
        float left = pad - 4;
        for (int i = 0; i < 7; i++) {
            // Rotates the names to start at the locale's first day. With Saturday (7) first, i = 0
            // gives 7 and i = 1 gives 1.
            int idx = (g.getFirstDayOfWeek() - 1 + i) % 7 + 1;
            String d = dow[idx];
            // Long short names are trimmed to one letter in Arabic and to two otherwise.
            if (d.length() > 3) d = d.substring(0, p.lang.equals("ar") ? 1 : 2);
            p.line(d, p.column(i, 7, left, colW * 7), top, colW, 10f, p.theme.muted, uiBold, Painter.CENTER);
        }
        // Whole rows needed, rounding up: offset 2 and 30 days give (2 + 30 + 6) / 7 = 5 rows.
        int rows = (offset + daysInMonth + 6) / 7;
        float gridTop = top + 18;
        // Row height stretches to fill the card.
        float rowH = (p.h - gridTop - pad + 4) / rows;
        // Each day's position continues past the blank cells: pos = offset + d, then row = pos / 7
        // and col = pos % 7.
        for (int d = 0; d < daysInMonth; d++) {
            int pos = offset + d;
            int row = pos / 7, col = pos % 7;
            float x = p.column(col, 7, left, colW * 7);
            float y = gridTop + row * rowH;
            boolean isToday = d + 1 == today;
            // Only today's cell is highlighted.
            int ink = isToday ? p.highlight(x + 1.5f, y + 1, colW - 3, rowH - 2, 8f) : p.theme.ink;
            // Reuses `g` to find the Gregorian day that matches Hijri day d + 1.
            g.setTimeInMillis(firstDay + d * 86_400_000L);
            p.line(num(p.lang, d + 1), x, y + rowH * 0.12f, colW, Math.min(14f, rowH * 0.42f), ink,
                    isToday ? numberBold : number, Painter.CENTER);
            // The Gregorian number below uses the same ink at alpha 0x99, with a font capped at
            // 8.5 and scaled by row height.
            p.line(num(p.lang, g.get(java.util.Calendar.DAY_OF_MONTH)), x, y + rowH * 0.56f, colW,
                    Math.min(8.5f, rowH * 0.26f), (ink & 0xFFFFFF) | 0x99000000, number, Painter.CENTER);
        }
    }

    /**
     * Narrow or short cards count as small; the sizes are in dp.
     */
    static boolean small(Painter p) {
        return p.w < 220 || p.h < 140;
    }

    /**
     * Both dimensions must be large for this; with these thresholds large and small never overlap.
     */
    static boolean large(Painter p) {
        return p.h >= 250 && p.w >= 240;
    }

    static void notConfigured(Context c, Painter p, Output out) {
        String s = t(c, p.lang, "افتح مصحفي لمراجعة الموقع والمواقيت");
        // Centred text of up to three lines in a 44 dp box, shrunk as needed.
        p.text(s, 14, p.h / 2f - 20, p.w - 28, 13f, p.theme.ink, ui, Painter.CENTER, 3, 44);
        out.openPrayer = true;
        out.description = s;
    }

    // ---------------------------------------------------------------------
    // The painter. Everything here draws onto the bitmap.
    // ---------------------------------------------------------------------

    static final class Painter {
        /**
         * Alignment codes for `text` and `line`. START and END follow the text direction, so in
         * RTL START is the right edge.
         */
        static final int START = 0, CENTER = 1, END = 2;
        final Canvas canvas;
        final float w, h;
        final boolean rtl;
        final Theme theme;
        final String lang;

        /**
         * Bound to one canvas already scaled to dp; `w` and `h` are the card's dp size.
         */
        Painter(Canvas canvas, float w, float h, boolean rtl, Theme theme, String lang) {
            this.canvas = canvas;
            this.w = w;
            this.h = h;
            this.rtl = rtl;
            this.theme = theme;
            this.lang = lang;
        }

        // Fit text into a box by shrinking it half a point at a time until it
        // fits, down to 7; at that size it is drawn anyway.
        float text(String s, float x, float y, float boxW, float size, int color, Typeface tf,
                   int align, int maxLines, float maxH) {
            // Empty or missing text and boxes 4 dp or narrower draw nothing and return height 0.
            if (s == null || s.isEmpty() || boxW <= 4) return 0;
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            paint.setColor(color);
            paint.setTypeface(tf);
            // A soft drop shadow is added only on clear cards, where the text lies on the
            // wallpaper.
            if (theme.clear) paint.setShadowLayer(3, 0, 1, 0x66000000);
            // END maps to ALIGN_OPPOSITE, which is relative to the text direction set below.
            Layout.Alignment a = align == CENTER ? Layout.Alignment.ALIGN_CENTER
                    : align == END ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
            // Each try lays the text out again at half a point smaller. From 13 it tries 13, 12.5,
            // … down to 7; a starting size below 7 is drawn on the first pass.
            for (float sz = size; ; sz -= 0.5f) {
                paint.setTextSize(sz);
                // The widget's own direction is forced, so layout does not depend on detecting the
                // string's script.
                StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), paint, (int) Math.max(1, boxW))
                        .setAlignment(a)
                        .setTextDirection(rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
                        .setIncludePad(false)
                        .setLineSpacing(1f, 1.12f)
                        .setMaxLines(maxLines)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .build();
                // A single-line layout can end up wider than the box even when ellipsized, so
                // width is checked too.
                boolean wide = maxLines == 1 && layout.getLineWidth(0) > boxW + 0.5f;
                // Drawn once the height fits `maxH` and a single line is not too wide, or once 7
                // is reached, where it is drawn regardless.
                if ((layout.getHeight() <= maxH && !wide) || sz <= 7f) {
                    canvas.save();
                    canvas.translate(x, y);
                    layout.draw(canvas);
                    canvas.restore();
                    // Returns the height drawn, for callers that stack blocks.
                    return layout.getHeight();
                }
            }
        }

        float line(String s, float x, float y, float boxW, float size, int color, Typeface tf, int align) {
            // One line whose height limit is 1.6 times the starting size.
            return text(s, x, y, boxW, size, color, tf, align, 1, size * 1.6f);
        }

        // Left edge of column i of n, counted from the right in RTL.
        float column(int i, int n, float x0, float w) {
            // Example in RTL with n = 7: i = 0 is the rightmost column and i = 6 the leftmost.
            float cw = w / n;
            return rtl ? x0 + w - (i + 1) * cw : x0 + i * cw;
        }

        /**
         * Filled rounded rectangle with corner radius r, in dp.
         */
        void pill(float x, float y, float w, float h, float r, int color) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            canvas.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, p);
        }

        /**
         * Same rounded rectangle as `pill` but outlined with the given stroke width.
         */
        void stroke(float x, float y, float w, float h, float r, int color, float width) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(width);
            canvas.drawRoundRect(new RectF(x, y, x + w, y + h), r, r, p);
        }

        // The lit cell: a pill in the accent on a gradient card, a translucent
        // white one on a clear card. Returns the text colour to use on it.
        int highlight(float x, float y, float w, float h, float r) {
            // On clear cards the highlight is translucent white and the text keeps the theme ink.
            if (theme.clear) {
                pill(x, y, w, h, r, 0x33FFFFFF);
                return theme.ink;
            }
            pill(x, y, w, h, r, theme.accent);
            // On gradient cards the text on the accent pill uses the gradient's top colour, giving
            // contrast with the accent.
            return theme.top;
        }

        // The card itself: a rounded gradient with a faint star in a corner.
        void background() {
            // Clear cards draw nothing, so the bitmap stays transparent and the wallpaper shows
            // through.
            if (theme.clear) return;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient runs diagonally from the top-left corner to the bottom-right corner.
            p.setShader(new LinearGradient(0, 0, w, h, theme.top, theme.bottom, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, w, h), 22f, 22f, p);

            // Saving here lets the restore below drop the clip, so later drawing is not clipped.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, w, h), 22f, 22f, Path.Direction.CW);
            // The clip keeps the oversized stars inside the rounded corners.
            canvas.clipPath(clip);
            // The star is 90 % of the larger side across, centred near the top end corner, so only
            // part of it shows.
            float size = Math.max(w, h) * 0.9f;
            float cx = rtl ? w * 0.08f : w * 0.92f, cy = h * 0.08f;
            // Accent RGB at alpha 0x24 and then 0x14, the inner star at 72 % of the radius.
            star(cx, cy, size / 2f, 0x24000000 | (theme.accent & 0xFFFFFF));
            star(cx, cy, size / 2f * 0.72f, 0x14000000 | (theme.accent & 0xFFFFFF));
            canvas.restore();
        }

        /**
         * Two squares, the second turned 45°, drawn as outlines to make an eight-pointed star of
         * radius r.
         */
        void star(float cx, float cy, float r, int color) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(color);
            for (double twist : new double[]{0, Math.PI / 4}) {
                Path path = new Path();
                for (int i = 0; i < 4; i++) {
                    // The corners start at 45°, plus 45° for the second square, and step by 90°.
                    double a = Math.PI / 4 + twist + i * Math.PI / 2;
                    float x = cx + (float) Math.cos(a) * r, y = cy + (float) Math.sin(a) * r;
                    if (i == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.close();
                canvas.drawPath(path, p);
            }
        }

        // Small header: an accent dot, the title and optional trailing text.
        // Returns the y below it.
        float header(String text, String trailing, float pad) {
            // The accent dot sits at the start edge, vertically centred on the title line.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(theme.accent);
            float x = rtl ? w - pad - 3 : pad + 3;
            canvas.drawCircle(x, pad + 8, 3f, p);
            float boxW = w - pad * 2 - 12;
            // With trailing text the title box is cut to 60 %, leaving the end side for the
            // trailing part.
            line(text, rtl ? pad : pad + 12, pad, trailing == null ? boxW : boxW * 0.6f, 11.5f,
                    theme.muted, ui, Painter.START);
            if (trailing != null) {
                line(trailing, pad, pad, w - pad * 2, 10.5f, theme.muted, ui, Painter.END);
            }
            // The fixed header height is padding plus 20 dp, whatever text was drawn.
            return pad + 20;
        }
    }

    /**
     * Filled by one draw method and read by `render` to set the content description, chronometer,
     * size and tap intent.
     */
    static final class Output {
        /**
         * Epoch-millisecond instants; 0 means unset. `render` prefers a count-up when both are
         * set.
         */
        long countdownTo = 0, countUpFrom = 0;
        String description = "";
        String route = null;
        boolean openPrayer = false;
        /**
         * Chronometer text size in sp when a draw method sets none.
         */
        float timerSize = 16f;
    }
}
