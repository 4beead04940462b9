/*
 * Pure calendar arithmetic for reminders, with no state kept between calls. It builds days and
 * wall-clock instants in a given zone and numbers civil days and half-day slots independently of
 * the zone offset. Rotating indices are picked from those numbers, and fixed lists the reminder
 * events around now.
 */
package com.brivevo.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DailyReminderPlan {
    public static final String[] KINDS = {"dua", "morning", "evening", "night", "salawat", "fridayDua"};

    public static final class Event {
        public final String id, kind;
        public final long at;
        public Event(String kind, long at) { this.kind = kind; this.at = at; this.id = kind + "|" + at; }
    }

    /**
     * Rounds toward negative infinity: floorDiv(-7, 2) is -4 where plain division gives -3.
     * floorMod likewise keeps results in [0, modulus).
     */
    private static long floorDiv(long value, long divisor) {
        long quotient = value / divisor;
        return value < 0 && value % divisor != 0 ? quotient - 1 : quotient;
    }

    private static long floorMod(long value, long modulus) {
        long result = value % modulus;
        return result < 0 ? result + modulus : result;
    }

    public static Calendar day(long now, TimeZone zone, int offset) {
        Calendar c = new GregorianCalendar(zone, Locale.US);
        c.setTimeInMillis(now);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    public static long wall(Calendar day, int hour, int minute) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Counts days from the epoch for the date alone, computed in UTC so the zone offset and DST
     * cannot shift it.
     */
    public static long civilDay(Calendar day) {
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        return floorDiv(utc.getTimeInMillis(), 86_400_000L);
    }

    /** Half-open wall-clock windows: [00:00,08:00), [08:00,20:00), [20:00,24:00). */
    public static long slot(long now, TimeZone zone) {
        Calendar today = day(now, zone, 0);
        int hour = today.get(Calendar.HOUR_OF_DAY);
        // Hours before 08:00 subtract one, so they share a slot with the previous evening: day 10
        // at 21:00 gives 21, day 11 at 03:00 also gives 21, and day 11 at 09:00 gives 22.
        int period = hour < 8 ? -1 : (hour < 20 ? 0 : 1);
        return civilDay(today) * 2 + period;
    }

    /**
     * count must be positive, or the remainder throws ArithmeticException.
     */
    public static int duaIndex(long now, TimeZone zone, int count) { return (int) floorMod(slot(now, zone), count); }

    public static int fridayIndex(long now, TimeZone zone, int count) {
        // Weeks are blocks of seven civil days counted from day 0; with count 4, weeks 0, 1 and 2
        // give 3, 0 and 1.
        long week = floorDiv(civilDay(day(now, zone, 0)), 7L);
        // Advances by 5 each week, starting from an offset of 3.
        return (int) floorMod(week * 5L + 3L, count);
    }

    /** True for the 1st, 4th, 7th, ... count. */
    public static boolean showVisit(int visit) { return visit > 0 && (visit - 1) % 3 == 0; }

    public static String dateKey(long now, TimeZone zone) {
        Calendar c = day(now, zone, 0);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static boolean fridayWindow(long now, TimeZone zone) {
        Calendar c = day(now, zone, 0);
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY &&
                now >= wall(c, 7, 30) && now < wall(c, 12, 0);
    }

    public static List<Event> fixed(long now, TimeZone zone) {
        ArrayList<Event> events = new ArrayList<>();
        // Covers yesterday through eight days ahead: 50 events plus one or two salawat, including
        // instants already past. The list is ordered by day and then by the order listed here, not
        // strictly by time.
        for (int delta = -1; delta <= 8; delta++) {
            Calendar date = day(now, zone, delta);
            events.add(new Event("morning", wall(date, 5, 0)));
            events.add(new Event("dua", wall(date, 8, 0)));
            events.add(new Event("evening", wall(date, 17, 0)));
            events.add(new Event("dua", wall(date, 20, 0)));
            events.add(new Event("night", wall(date, 22, 30)));
            if (date.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) events.add(new Event("salawat", wall(date, 9, 0)));
        }
        return events;
    }
}
