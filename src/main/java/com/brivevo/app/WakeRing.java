/*
 * Shows the incoming wake-call notification when a push data message arrives, then removes it or
 * turns it into a missed-call notice when the call ends. receive() validates the message and
 * dispatches to ring() or end(). ring() and stopRinging() coordinate through the "wake"
 * preferences: "ringing" holds the call id being shown and "ended" the last call id stopped, so a
 * late wake message for a finished call is dropped. Answer, decline and timeout come back as
 * broadcasts to WakeActionReceiver carrying the call id.
 */
package com.brivevo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.Map;

// Incoming wake-call and missed-call notifications, driven by push data messages.
final class WakeRing {
  /**
   * A channel's sound and vibration cannot be changed by the app once created, so different
   * settings need a different channel id.
   */
  static final String CHANNEL = "wake_ring_v1";
  static final String MISSED = "wake_missed_v1";
  /**
   * Notification id of the ringing call; missed-call notices use the 50 ids after it.
   */
  static final int NOTICE = 8140;

  static final String ANSWER = "com.brivevo.app.WAKE_ANSWER";
  static final String DECLINE = "com.brivevo.app.WAKE_DECLINE";
  static final String TIMEOUT = "com.brivevo.app.WAKE_TIMEOUT";

  static NotificationManager nm(Context c) {
    return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  // Creates the ring and missed-call channels on API 26 and later.
  static void channels(Context c) {
    // Channels exist only from API 26; below that, ring() sets priority and sound on the
    // notification itself.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel ring = new NotificationChannel(CHANNEL, UiLocale.text(c, "رنين صحبة الفجر"), NotificationManager.IMPORTANCE_HIGH);
    ring.setDescription(UiLocale.text(c, "عندما يصحّيك أحد للفجر"));
    ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ring.enableVibration(true);
    // No delay, then 900 ms on, 600 ms off, 900 ms on and 600 ms off.
    ring.setVibrationPattern(new long[] { 0, 900, 600, 900, 600 });
    ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    NotificationChannel missed = new NotificationChannel(MISSED, UiLocale.text(c, "مكالمات صحبة فائتة"), NotificationManager.IMPORTANCE_DEFAULT);
    nm(c).createNotificationChannel(ring);
    nm(c).createNotificationChannel(missed);
  }

  static void receive(Context c, Map<String, String> data) {
    String type = data.get("type"), callId = data.get("callId"), name = data.get("fromName");
    // Uses the same 10-to-40 alphanumeric id rule as WakeClient; anything else is dropped, as are
    // unknown types.
    if (callId == null || !callId.matches("[A-Za-z0-9]{10,40}")) return;
    if (name == null) name = "";
    // Capped at 60 characters, the same limit displayName() applies.
    if (name.length() > 60) name = name.substring(0, 60);
    if ("wake".equals(type)) ring(c, callId, name);
    else if ("wakeEnd".equals(type)) end(c, callId, data.get("state"), name);
  }

  /**
   * Each action has its own request code, so ANSWER, DECLINE and TIMEOUT are separate
   * PendingIntents, and FLAG_UPDATE_CURRENT puts the newest call id into an existing one.
   */
  private static PendingIntent action(Context c, String action, String callId, int req) {
    Intent i = new Intent(c, WakeActionReceiver.class).setAction(action).putExtra("callId", callId);
    return PendingIntent.getBroadcast(c, req, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void ring(Context c, String callId, String name) {
    // Nothing rings when PrayerScheduler.notifications() is false.
    if (!PrayerScheduler.notifications(c)) return;
    SharedPreferences p = c.getSharedPreferences("wake", Context.MODE_PRIVATE);
    // An end message that arrived before this wake message has already recorded the id as ended,
    // so the call is not shown.
    if (callId.equals(p.getString("ended", ""))) return;
    // Records the shown call so end() and stopRinging() can tell whether a later message concerns
    // it.
    p.edit().putString("ringing", callId).putString("ringingName", name)
      .putLong("ringingAt", System.currentTimeMillis()).apply();
    channels(c);
    Intent screen = new Intent(c, WakeCallActivity.class)
      .putExtra("callId", callId).putExtra("name", name)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // The same activity intent serves as the full-screen intent, which can show the call screen
    // over the lock screen, and as the tap action.
    PendingIntent full = PendingIntent.getActivity(c, 8141, screen,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent answer = action(c, ANSWER, callId, 8142);
    PendingIntent decline = action(c, DECLINE, callId, 8143);

    String title = name.isEmpty() ? UiLocale.text(c, "صحبة الفجر") : name;
    String body = UiLocale.text(c, "يصحّيك للفجر");
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    AppIdentity.decorate(c, b)
      .setContentTitle(title).setContentText(body)
      .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true).setAutoCancel(false)
      .setFullScreenIntent(full, true).setContentIntent(full)
      .setColor(AppIdentity.notificationColor(c));
    // From API 31, CallStyle supplies the decline and answer buttons; older versions get two plain
    // actions.
    if (Build.VERSION.SDK_INT >= 31) {
      Person caller = new Person.Builder().setName(title).setImportant(true).build();
      b.setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer));
    } else {
      b.addAction(new Notification.Action.Builder(null, UiLocale.text(c, "رفض"), decline).build());
      b.addAction(new Notification.Action.Builder(null, UiLocale.text(c, "ردّ"), answer).build());
    }
    // Dismisses the notification after 50 s on API 26+, just after the 48 s timeout alarm below.
    if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(50000L);
    else b.setPriority(Notification.PRIORITY_MAX).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
    Notification n = b.build();
    // FLAG_INSISTENT repeats the sound until the notification is cancelled.
    n.flags |= Notification.FLAG_INSISTENT;
    nm(c).notify(NOTICE, n);

    // Fires the timeout action a little after the caller's ring period has run out.
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // 45 × 1000 + 3000 = 48,000 ms of elapsed realtime, which keeps counting during sleep; the
    // WAKEUP type wakes the device to deliver it.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
      SystemClock.elapsedRealtime() + (long) WakeClient.RING_SECONDS * 1000 + 3000,
      action(c, TIMEOUT, callId, 8144));
  }

  // Only stops the ring of the given call; a null id stops whatever is ringing.
  static void stopRinging(Context c, String callId) {
    SharedPreferences p = c.getSharedPreferences("wake", Context.MODE_PRIVATE);
    // The recorded "ended" id makes a late wake message for this call be ignored, also when
    // another call or none is ringing. With a null id it is set to "".
    if (callId != null && !callId.equals(p.getString("ringing", ""))) { p.edit().putString("ended", callId).apply(); return; }
    // Cancels the ringing notification, forgets the ringing id, records this one as ended, then
    // broadcasts WAKE_CLOSE only within this app's package.
    nm(c).cancel(NOTICE);
    p.edit().remove("ringing").putString("ended", callId != null ? callId : "").apply();
    c.sendBroadcast(new Intent("com.brivevo.app.WAKE_CLOSE").setPackage(c.getPackageName()));
  }

  static void end(Context c, String callId, String state, String name) {
    // Read before stopRinging(), which removes the ringing key.
    String ringing = c.getSharedPreferences("wake", Context.MODE_PRIVATE).getString("ringing", "");
    boolean wasRinging = callId.equals(ringing);
    stopRinging(c, callId);
    // A missed call, or one cancelled while it was still ringing here, leaves a missed-call notice.
    if (("missed".equals(state) || "cancelled".equals(state)) && (wasRinging || "missed".equals(state))) missed(c, callId, name);
  }

  /**
   * Posts an auto-cancelling missed-call notice that opens MainActivity. For example, a hashCode
   * of -123 gives -123 % 50 = -23, abs 23, id 8164, so ids run from 8141 to 8190 and two calls can
   * share one.
   */
  static void missed(Context c, String callId, String name) {
    if (!PrayerScheduler.notifications(c)) return;
    channels(c);
    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with the fajrOpen extra
    // instead of stacking a new one.
    Intent open = new Intent(c, MainActivity.class).putExtra("fajrOpen", true)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(c, 8145, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
      ? new Notification.Builder(c, MISSED) : new Notification.Builder(c);
    AppIdentity.decorate(c, b)
      .setContentTitle(UiLocale.text(c, "مكالمة صحبة فائتة"))
      .setContentText(name.isEmpty() ? UiLocale.text(c, "صحبة الفجر") : name)
      .setCategory(Notification.CATEGORY_MISSED_CALL)
      .setAutoCancel(true).setContentIntent(pi)
      .setColor(AppIdentity.notificationColor(c))
      .setWhen(System.currentTimeMillis()).setShowWhen(true);
    // One of 50 ids right after NOTICE, picked by call id.
    nm(c).notify(Math.abs(callId.hashCode() % 50) + NOTICE + 1, b.build());
  }
}
