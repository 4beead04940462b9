package com.brivevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Prayer alarms and the online prayer source. The app reads System.currentTimeMillis,
 * so its package is instrumented and reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brivevo.app")
public class PrayerAlarmTest {
    static final long MORNING = 1773126000000L; // 2026-03-10 10:00 in Riyadh
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void setUp() throws Exception {
        // PrayerRemoteSource keeps its context, cache and throttle in statics, which outlive a test.
        for (Object[] f : new Object[][] {{"app", null}, {"cache", new JSONObject()}, {"attempted", 0L}}) {
            Field x = PrayerRemoteSource.class.getDeclaredField((String) f[0]);
            x.setAccessible(true);
            x.set(null, f[1]);
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Exact alarms are allowed so that scheduling arms the alarm this test looks for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SystemClock.setCurrentTimeMillis(MORNING);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Normal ringer mode and a nonzero notification volume give every test the same audio
        // state.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    }

    /** Saved, confirmed and enabled settings for Makkah, as the bridge saves them. */
    PrayerSettings makkah(boolean online) throws Exception {
        new PrayerSettings(new JSONObject().put("confirmed", true).put("enabled", true).put("city", "مكة")
                .put("latitude", 21.4225).put("longitude", 39.8262).put("timezone", "Asia/Riyadh")
                .put("onlineSource", online)).save(app);
        // The settings are read back from storage, so the tests use what was actually saved.
        return PrayerSettings.load(app);
    }

    long dhuhr(PrayerSettings s) throws Exception {
        // Today's dhuhr in milliseconds, as the offline calculator gives it for MORNING's day
        // (offset 0).
        return PrayerCalculator.calculate(s, PrayerCalculator.day(s, MORNING, 0)).getLong("dhuhr");
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets PrayerAlarmReceiver, or null
     * if there is none. Alarms without a PendingIntent are skipped.
     */
    ScheduledAlarm prayerAlarm() {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(PrayerAlarmReceiver.class.getName())) return a;
        return null;
    }

    /**
     * The main looper is idled first so that queued work which starts the thread can run. Each
     * live thread with that name is then joined for up to 20 seconds. A thread that has already
     * ended, or has not yet started, is not waited for.
     */
    static void join(String thread) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(20000);
    }

    void broadcast(Intent i) throws Exception {
        // The intent is made explicit so that it reaches PrayerAlarmReceiver, and the receiver's
        // worker thread is then awaited.
        app.sendBroadcast(i.setClass(app, PrayerAlarmReceiver.class));
        join("prayer-alarm");
    }

    Notification posted(String key, String kind) {
        // The notice is looked up under the absolute value of the hash of key followed by kind;
        // dhuhr's adhan, for example, hashes "dhuhradhan".
        return shadowOf(notices).getNotification(Math.abs((key + kind).hashCode()));
    }

    @Test public void alarmForNextPrayerPlaysTheAdhanUntilStopped() throws Exception {
        PrayerSettings s = makkah(false);
        PrayerScheduler.schedule(app);
        long dhuhr = dhuhr(s);
        ScheduledAlarm alarm = prayerAlarm();
        assertEquals(dhuhr, alarm.triggerAtTime);
        assertEquals("dhuhr", PrayerScheduler.status(app).getJSONObject("next").getString("key"));

        // The clock is moved to the alarm's own time so the event counts as on time when it fires.
        SystemClock.setCurrentTimeMillis(dhuhr);
        shadowOf(alarms).fireAlarm(alarm);
        join("prayer-alarm");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdhanPlaybackService.class.getName(), started.getComponent().getClassName());
        // Rescheduled: dhuhr's iqama reminder (iqama 20, reminder 5) is next.
        assertEquals(dhuhr + 15 * 60000L, prayerAlarm().triggerAtTime);

        // The service plays the voice's raw sound (named so by the channel and the player).
        for (String v : PrayerSettings.VOICES)
            if (!v.equals("silent")) assertTrue(app.getResources().getIdentifier("adhan_" + v, "raw", app.getPackageName()) != 0);
        // Registers the sound's URI with ShadowMediaPlayer, with a 60,000 ms duration and no
        // preparation delay, so the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.brivevo.app/raw/adhan_afasy")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is started with the intent the receiver sent, using flags 0 and start id 1.
        ServiceController<AdhanPlaybackService> service = Robolectric.buildService(AdhanPlaybackService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(UiLocale.text(app, "حان وقت صلاة {0}", UiLocale.text(app, "الظهر")), n.extras.getString(Notification.EXTRA_TITLE));
        // The notice is stamped with the prayer time, not the moment it was posted.
        assertEquals(dhuhr, n.when);
        shadowOf(Looper.getMainLooper()).idle();
        // Playback state is recorded in the "prayer_audio" preferences under "playback".
        assertEquals("playing", app.getSharedPreferences("prayer_audio", 0).getString("playback", ""));

        // The notice's stop action stops the service; a volume key ends the playback.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AdhanPlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // This returns true only while playback is running, so the second call after the stop
        // returns false.
        assertTrue(AdhanPlaybackService.stopFromVolumeKey());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("stopped", app.getSharedPreferences("prayer_audio", 0).getString("playback", ""));
        assertFalse(AdhanPlaybackService.stopFromVolumeKey());
        // The final notice, without its stop action, outlives the service.
        service.destroy();
        // The service's notice stays under AdhanPlaybackService.NOTICE after the service is
        // destroyed.
        Notification last = shadowOf(notices).getNotification(AdhanPlaybackService.NOTICE);
        assertEquals(n.extras.getString(Notification.EXTRA_TITLE), last.extras.getString(Notification.EXTRA_TITLE));
        assertNull(last.actions);
    }

    @Test public void mutedPrayerIsDeliveredSilent() throws Exception {
        PrayerSettings s = makkah(false);
        PrayerScheduler.schedule(app);
        long dhuhr = dhuhr(s);
        // The mute list holds one entry, matching dhuhr by key and exact time.
        PrayerMute.save(app, new JSONArray().put(new JSONObject().put("key", "dhuhr").put("at", dhuhr)).toString());
        // Thirty seconds after dhuhr is still early enough for the event to be delivered, so any
        // silence comes from the mute.
        SystemClock.setCurrentTimeMillis(dhuhr + 30000);
        shadowOf(alarms).fireAlarm(prayerAlarm());
        join("prayer-alarm");
        assertNull(shadowOf(app).getNextStartedService());
        // The muted prayer starts no playback service; its notice is posted on the silent channel
        // instead.
        assertEquals("prayer_adhan_silent_v1", posted("dhuhr", "adhan").getChannelId());
    }

    @Test public void lateOrUnknownEventIsDroppedButEveryBroadcastReschedules() throws Exception {
        PrayerSettings s = makkah(false);
        long dhuhr = dhuhr(s);
        // The schedule is never armed directly in this test; any alarm found later comes from the
        // broadcasts themselves.
        SystemClock.setCurrentTimeMillis(dhuhr + 121000);
        // This event arrives 121 seconds after its prayer time and is dropped.
        broadcast(new Intent(PrayerScheduler.ACTION).putExtra("at", dhuhr).putExtra("key", "dhuhr").putExtra("kind", "adhan").putExtra("id", dhuhr + "|dhuhr|adhan"));
        long at = dhuhr + 121000;
        // This event is on time but names an instant that matches no prayer, and is dropped too.
        broadcast(new Intent(PrayerScheduler.ACTION).putExtra("at", at).putExtra("key", "dhuhr").putExtra("kind", "adhan").putExtra("id", at + "|dhuhr|adhan"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(posted("dhuhr", "adhan"));
        // Dropped, yet the alarm is armed again; a boot broadcast alone arms it too.
        assertNotNull(prayerAlarm());
        // With the alarm cancelled, only the boot broadcast can arm it again.
        alarms.cancel(prayerAlarm().operation);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The clock is past dhuhr, so the next event armed is dhuhr's iqama reminder 15 minutes
        // after it.
        assertEquals(dhuhr + 15 * 60000L, prayerAlarm().triggerAtTime);
    }

    @Test public void onlineSourceRefreshedFromServerIsWhatTheCalculatorReturns() throws Exception {
        com.brivevo.stubs.Hosts.start();
        PrayerSettings s = makkah(true);
        JSONObject offline = PrayerCalculator.calculate(s, PrayerCalculator.day(s, MORNING, 0));
        // Before any refresh the calculator reports offline times even though the online source is
        // enabled.
        assertEquals("offline", offline.getString("source"));
        PrayerRemoteSource.refresh(app, s, null);
        // The refresh runs on the "prayer-source" thread, which is joined before the cache is
        // read.
        join("prayer-source");
        JSONObject day = PrayerCalculator.calculate(s, PrayerCalculator.day(s, MORNING, 0));
        assertEquals("aladhan", day.getString("source"));
        assertEquals("2026-03-10", day.getString("date"));
        // No method is sent (automatic), so the service takes Makkah's authority: Umm al-Qura, whose
        // isha in Ramadan is two hours after maghrib, as the app computes it offline.
        assertEquals(offline.getLong("isha"), day.getLong("isha"));
        // The scheduler reads the same online times.
        assertEquals(day.getLong("dhuhr"), prayerAlarm().triggerAtTime);
    }
}
