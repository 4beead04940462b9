/*
 * Chooses the method name that the calculator passes to CalculationMethod.valueOf: either the
 * stored method or one derived from the time zone ID.
 */
package com.brivevo.app;

public final class PrayerRegion {
    public static String method(PrayerSettings settings) {
        String value = settings.json.optString("method");
        // Either autoMethod or a stored "AUTO" switches to the zone lookup; for example,
        // "Asia/Dubai" gives "DUBAI".
        return settings.json.optBoolean("autoMethod") || value.equals("AUTO") ? method(settings.json.optString("timezone")) : value;
    }

    public static String method(String zone) {
        if (zone.equals("Asia/Riyadh") || zone.equals("Asia/Aden")) return "UMM_AL_QURA";
        if (zone.equals("Asia/Dubai")) return "DUBAI";
        if (zone.equals("Asia/Kuwait")) return "KUWAIT";
        if (zone.equals("Asia/Qatar")) return "QATAR";
        if (zone.equals("Africa/Cairo")) return "EGYPTIAN";
        if (zone.equals("Asia/Karachi") || zone.equals("Asia/Dhaka") || zone.equals("Asia/Kolkata") || zone.equals("Asia/Calcutta")) return "KARACHI";
        if (zone.equals("Asia/Singapore") || zone.equals("Asia/Kuala_Lumpur") || zone.equals("Asia/Kuching") || zone.startsWith("Asia/Jakarta") || zone.equals("Asia/Makassar") || zone.equals("Asia/Jayapura")) return "SINGAPORE";
        // Every America/ zone maps to this single method.
        if (zone.startsWith("America/")) return "NORTH_AMERICA";
        // Any zone not matched above, such as "Europe/London", falls back here.
        return "MUSLIM_WORLD_LEAGUE";
    }
}
