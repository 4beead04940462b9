package com.brivevo.app;

/** Decides whether a newer release should be announced in the update notification channel. */
public final class AppUpdateNoticePolicy {
    /**
     * Announces each version code at most once: only codes above the last one announced, and only
     * while the updater and channel are enabled.
     */
    public static boolean shouldNotify(AppUpdatePolicy release, long installedCode, int androidSdk,
            long lastNotifiedCode, boolean updaterEnabled, boolean channelEnabled) {
        return updaterEnabled && channelEnabled
            && release.newerThan(installedCode, androidSdk)
            && release.code > lastNotifiedCode;
    }

    private AppUpdateNoticePolicy() {}
}
