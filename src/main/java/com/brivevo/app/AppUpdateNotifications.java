/*
 * Keeps update checks and the update notification in step with user settings, showing at most one
 * notice under the NOTICE id. schedule() creates the channel, clears a notice for an installed
 * release and syncs the push topic. It then cancels both check jobs when notifications or the
 * channel are off, or else registers an hourly job and, on request, a one-shot job. deliver()
 * posts a notice once per version code and records that code in the notifiedCode preference, which
 * clearInstalled() and the notice policy read.
 */
package com.brivevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/** Schedules update checks and shows a single notification for a newer release. */
public final class AppUpdateNotifications {
    static final String CHANNEL = "app_updates_v1";
    static final String EXTRA = "openAppUpdate";
    /**
     * JobScheduler ids; scheduling another job with the same id in this app would replace one of
     * these.
     */
    static final int PERIODIC = 8032;
    static final int IMMEDIATE = 8033;
    static final int NOTICE = 8034;

    /**
     * Requires both the app's own setting and the system-level permission.
     */
    static boolean permitted(Context context) {
        return PrayerScheduler.notifications(context)
            && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static long installed(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older systems only have the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-update-notifications", Context.MODE_PRIVATE);
    }

    static void channel(Context context) {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL,
            UiLocale.text(context, "تحديثات مصحفي"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(UiLocale.text(context, "إشعار عند توفر إصدار جديد من التطبيق"));
        NotificationManager notifications = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Recreating an existing channel updates its name and description but keeps the user's
        // importance choice.
        notifications.createNotificationChannel(channel);
    }

    public static void schedule(Context context, boolean immediate) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            channel(context);
            clearInstalled(context);
            AppUpdatePush.sync(context, false);
            if (!permitted(context) || !PrayerScheduler.channelEnabled(context, CHANNEL)) {
                scheduler.cancel(PERIODIC);
                scheduler.cancel(IMMEDIATE);
                return;
            }
            boolean periodic = false;
            boolean pending = false;
            // Looks for pending jobs so an existing periodic schedule is kept rather than
            // replaced.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == PERIODIC) periodic = true;
                if (job.getId() == IMMEDIATE) pending = true;
            }
            ComponentName service = new ComponentName(context, AppUpdateCheckJob.class);
            if (!periodic) {
                // Hourly, persisted across reboots, on any network, with exponential backoff
                // starting at 60 s.
                scheduler.schedule(new JobInfo.Builder(PERIODIC, service).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(60L * 60L * 1000L).setBackoffCriteria(60_000L,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            }
            // The one-shot check runs after at least 1 s and is skipped while one is pending.
            if (immediate && !pending) {
                scheduler.schedule(new JobInfo.Builder(IMMEDIATE, service).setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000L).setBackoffCriteria(60_000L,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
            }
        } catch (Exception ignored) {}
    }

    static void clearInstalled(Context context) {
        try {
            // Removes the notice once the installed code reaches the notified code; with nothing
            // notified the stored 0 always passes.
            if (prefs(context).getLong("notifiedCode", 0) <= installed(context)) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(NOTICE);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so two deliveries cannot both read the same notifiedCode and post twice.
     */
    static synchronized void deliver(Context context, AppUpdatePolicy release,
            boolean updaterEnabled) throws Exception {
        channel(context);
        long installed = installed(context);
        NotificationManager notifications = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // When the updater is off or the release is not newer, any shown notice is removed.
        if (!updaterEnabled || !release.newerThan(installed, Build.VERSION.SDK_INT)) {
            notifications.cancel(NOTICE);
            return;
        }
        long notified = prefs(context).getLong("notifiedCode", 0);
        boolean channelEnabled = permitted(context)
            && PrayerScheduler.channelEnabled(context, CHANNEL);
        // The policy requires release.code above the notified code, so a dismissed notice does not
        // return for the same version.
        if (!AppUpdateNoticePolicy.shouldNotify(release, installed, Build.VERSION.SDK_INT,
                notified, updaterEnabled, channelEnabled)) return;
        String title = UiLocale.text(context, "يوجد تحديث جديد");
        String text = UiLocale.text(context,
            "الإصدار {0} من مصحفي متاح. اضغط لعرض المميزات والتحديث الآن أو لاحقًا.", release.version);
        Intent open = new Intent(context, MainActivity.class).setAction("com.brivevo.app.OPEN_UPDATE")
            .putExtra(EXTRA, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent; IMMUTABLE satisfies the
        // mutability flag required from Android 12.
        PendingIntent tap = PendingIntent.getActivity(context, NOTICE, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        AppIdentity.decorate(context, builder)
            .setContentTitle(title).setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(tap)
            .setAutoCancel(true).setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Before O there is no channel to carry a sound, so it is set here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setDefaults(Notification.DEFAULT_SOUND);
        notifications.notify(NOTICE, builder.build());
        // commit writes synchronously, so the code is stored before the method returns.
        prefs(context).edit().putLong("notifiedCode", release.code).commit();
    }

    private AppUpdateNotifications() {}
}
