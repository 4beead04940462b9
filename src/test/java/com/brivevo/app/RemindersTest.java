/*
 * Drives the reminder schedulers end to end under Robolectric with a UTC clock fixed at WED_0700
 * and Arabic chosen as the app language. Each test arms an alarm through a scheduler's public
 * entry point. fire() then checks the earliest alarm's trigger time, moves the clock to it, sends
 * its PendingIntent and waits for the named worker thread. The posted notification is read back by
 * id from the shadow NotificationManager. setUp resets the time zone, language, exact-alarm
 * permission and clock before each test, so trigger times are reproducible.
 */
package com.brivevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.util.TimeZone;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Daily reminders, khatma reminder, Fajr companion, each through its receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brivevo.app") // so the app's System.currentTimeMillis reads the test clock
public class RemindersTest {
    static final long WED_0700 = 1_797_404_400_000L; // 2026-12-16 07:00 UTC, a Wednesday
    /**
     * One hour in milliseconds; WED_0700 + k * H is k hours after 07:00, so + H is 08:00 and + 10
     * * H is 17:00.
     */
    static final long H = 3_600_000L;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager; its peekNextScheduledAlarm returns the earliest armed
     * alarm, which fire() relies on.
     */
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before public void setUp() {
        // Trigger times are asserted as exact epoch values, so local wall-clock hours must equal
        // UTC hours.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Arabic is chosen so titles and digits match the Arabic strings asserted below; commit()
        // writes synchronously, before any scheduler reads it.
        app.getSharedPreferences("launch-style", 0).edit().putString("language", "ar").commit();
        // Lets the schedulers arm exact alarms, whose trigger times the tests compare exactly.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        SystemClock.setCurrentTimeMillis(WED_0700);
    }

    /**
     * Grants POST_NOTIFICATIONS on the app shadow; tests that expect an armed or posted reminder
     * call this first.
     */
    void grant() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

    /** Sets the clock to the armed time, sends its PendingIntent and waits for the receiver's worker. */
    void fire(long at, String worker) throws Exception {
        // Earliest armed alarm; asserting its time before sending catches a wrong schedule before
        // anything is delivered.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // The clock moves to the trigger time so the receiver sees an on-time delivery, not a late
        // one such as staleOrUnknownReminderIsDropped shows being dropped.
        SystemClock.setCurrentTimeMillis(at);
        alarm.operation.send();
        // Runs the broadcast receiver that was queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Joins every live thread with the given name, for up to ten seconds each, so the
        // notification exists before the assertions read it.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(worker)) t.join(10_000);
    }

    Notification posted(int id) { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id); }
    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test public void dailyReminderPostsDuaThenFridaySalawat() throws Exception {
        grant();
        assertTrue(DailyReminderScheduler.initializeConsent(app));
        fire(WED_0700 + H, "daily-reminder"); // the 08:00 dua; slot 41606 % 8 picks pool[6]
        Notification dua = posted(9200);
        assertEquals("دعاء يطمئن به قلبك", title(dua));
        assertEquals("رَبِّ زِدْنِي عِلْمًا\nطه ١١٤", text(dua));
        // After posting, the receiver arms the next slot of the same day: 07:00 + 10 h = 17:00.
        assertEquals(WED_0700 + 10 * H, alarms.peekNextScheduledAlarm().triggerAtTime); // re-armed for 17:00

        // 49 h 30 min after Wednesday 07:00 is Friday 08:30; schedule() then arms Friday's 09:00
        // slot at + 50 * H.
        SystemClock.setCurrentTimeMillis(WED_0700 + 49 * H + 30 * 60_000L); // Friday 08:30
        DailyReminderScheduler.schedule(app);
        fire(WED_0700 + 50 * H, "daily-reminder");
        // Friday's reminder posts under its own id 9204, not the 9200 the dua used.
        Notification salawat = posted(9204);
        assertEquals("الصلاة على النبي ﷺ", title(salawat));
        assertTrue(text(salawat).startsWith("إِنَّ اللَّهَ وَمَلَائِكَتَهُ يُصَلُّونَ") && text(salawat).endsWith("\nالأحزاب ٥٦"));
    }

    @Test public void consentIsSeededFromPermissionAndReturnsWithIt() {
        // Consent reads as given even without the notification permission, yet nothing is armed
        // until the permission exists.
        assertTrue(DailyReminderScheduler.initializeConsent(app));
        assertNull(alarms.peekNextScheduledAlarm());
        grant();
        // Once the permission is granted, scheduling arms the first slot after 07:00, which is
        // 08:00.
        DailyReminderScheduler.schedule(app);
        assertEquals(WED_0700 + H, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void staleOrUnknownReminderIsDropped() {
        grant();
        DailyReminderScheduler.initializeConsent(app);
        // Clock at 08:11, eleven minutes past the 08:00 slot.
        SystemClock.setCurrentTimeMillis(WED_0700 + H + 11 * 60_000L);
        Intent alarm = new Intent(DailyReminderScheduler.ACTION);
        // The same Intent is reused and putExtra overwrites, so each later call keeps the earlier
        // extras except the one it replaces.
        DailyReminderScheduler.deliver(app, alarm.putExtra("kind", "dua").putExtra("at", WED_0700 + H)); // 11 min late
        DailyReminderScheduler.deliver(app, alarm.putExtra("at", WED_0700 + H + 10 * 60_000L)); // no such event
        DailyReminderScheduler.deliver(app, alarm.putExtra("kind", "adhkar").putExtra("at", WED_0700 + H)); // no such kind
        // None of the three deliveries may post anything.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * Position 42 and the two entries under read are what the reminder text reports; changing days
     * from 31 to 30 is enough to fail validation.
     */
    static final String PLAN = "{\"version\":1,\"id\":\"plan-1\",\"startDay\":\"2026-12-01\",\"days\":31,\"dailyPages\":20,"
            + "\"position\":42,\"reminder\":\"daily\",\"read\":{\"1\":\"2026-12-01\",\"2\":\"2026-12-02\"}}";

    @Test public void khatmaPlanSavedPostsItsReminder() throws Exception {
        grant();
        KhatmaScheduler.save(app, PLAN);
        fire(WED_0700 + 2 * H, "khatma-alarm"); // daily at 09:00
        Notification n = posted(KhatmaScheduler.NOTICE);
        assertEquals("موعدك مع القرآن", title(n));
        // Numbers come out in Arabic-Indic digits because Arabic is chosen in setUp; the text
        // itself is passed as the failure message.
        assertTrue(text(n), text(n).contains("الصفحة ٤٢") && text(n).contains("أنجزت ٢ من ٦٠٤"));
    }

    @Test public void khatmaPlanFailingValidationIsRefused() {
        grant();
        // A plan that fails validation throws, and afterwards neither a plan nor an alarm is
        // stored.
        assertThrows(JSONException.class, () -> KhatmaScheduler.save(app, PLAN.replace("\"days\":31", "\"days\":30")));
        assertNull(KhatmaScheduler.load(app));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Builds one list covering all seven weekdays with one member; every list shares the name that
     * the notice text quotes.
     */
    static String list(String id, boolean enabled, String time) {
        return "{\"id\":\"" + id + "\",\"name\":\"أهلي\",\"enabled\":" + enabled + ",\"mode\":\"manual\",\"time\":\"" + time
                + "\",\"days\":[0,1,2,3,4,5,6],\"members\":[{\"id\":\"member1\"}]}";
    }

    @Test public void fajrListSavedRaisesFullScreenAlarmAndLaunchesOnce() throws Exception {
        grant();
        FajrCompanion.save(app, "{\"lists\":[" + list("early", false, "07:15") + "," + list("home", true, "07:30") + "," + list("later", true, "07:45") + "]}");
        // 07:00 + H / 2 = 07:30, the time of the enabled home list.
        fire(WED_0700 + H / 2, "fajr-alarm"); // the disabled 07:15 list is skipped
        Notification n = posted(FajrCompanion.NOTICE);
        assertEquals("حان وقت صحبة الفجر", title(n));
        assertEquals("اضغط لبدء الاتصال بـ «أهلي»", text(n));
        assertNotNull(n.fullScreenIntent);
        // The 07:45 list's alarm is armed next; the notice still opens the list it announces.
        for (PendingIntent open : new PendingIntent[] {n.fullScreenIntent, n.contentIntent, n.actions[0].actionIntent})
            assertEquals("home", shadowOf(open).getSavedIntent().getStringExtra("fajrRun"));
        // The pending launch is handed out once, and after that it reads as empty.
        assertEquals("home", FajrCompanion.consumeLaunch(app));
        assertEquals("", FajrCompanion.consumeLaunch(app));
    }
}
