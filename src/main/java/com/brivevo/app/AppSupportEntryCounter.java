/*
 * Keeps a persisted entry count in private shared preferences. enter increments it and id reads it
 * back as a decimal string. A flagged configuration change makes only the next enter a no-op.
 */
package com.brivevo.app;

import android.content.Context;
import android.content.SharedPreferences;

final class AppSupportEntryCounter {
    private static boolean skipConfigurationEntry;

    static synchronized void configurationChange() {
        skipConfigurationEntry = true;
    }

    static synchronized void enter(Context context) {
        // A configuration change recreates the screen; don't count it as a new entry.
        if (skipConfigurationEntry) {
            skipConfigurationEntry = false;
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("support-entry", Context.MODE_PRIVATE);
        long value = prefs.getLong("entry", 0);
        // Wraps from Long.MAX_VALUE back to 1 and lifts zero or negative stored values to 1, so 0
        // becomes 1 and 5 becomes 6.
        prefs.edit().putLong("entry", value == Long.MAX_VALUE ? 1 : Math.max(1, value + 1)).apply();
    }

    static String id(Context context) {
        // Returns "0" until the first counted entry.
        long v = context.getSharedPreferences("support-entry", Context.MODE_PRIVATE).getLong("entry", 0);
        return Long.toString(v);
    }
}
