/*
 * Pure decisions for foreground behaviour: reload after more than ten minutes in the background,
 * and keep the screen on only in the foreground.
 */
package com.brivevo.app;

final class AppForegroundPolicy {
    static boolean reloadAfterBackground(long backgroundedAtMillis, long nowMillis) {
        // 0 means never backgrounded; 600,001 ms away gives true, exactly 600,000 gives false.
        return backgroundedAtMillis > 0 && nowMillis - backgroundedAtMillis > 600_000L;
    }

    static boolean keepScreenOn(boolean prayerPageOpen, boolean recitationListening,
                                boolean appInForeground) {
        return appInForeground && (prayerPageOpen || recitationListening);
    }
}
