package com.brivevo.app;

import static com.brivevo.app.OutsideHostsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.credentials.CredentialManager;

import com.brivevo.stubs.Hosts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<JSONObject> frames = new ArrayList<>();
    private final NotificationManager notices = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    /**
     * Tags each event's JSON with its name and appends it; events that do not parse as JSON are
     * dropped.
     */
    private final WakeClient.Sink sink = (name, json) -> { try { frames.add(new JSONObject(json).put("frame", name)); } catch (Exception ignored) {} };
    private CloudSyncController cloud;
    private WakeClient caller;
    private String callee, callId;

    // Signs in on "this device" through the app's own sign-in as the given account.
    private String signIn(String account) throws Exception {
        CredentialManager.account = account;
        cloud.signIn();
        // Sign-in completes asynchronously, so this polls until the current user is the requested
        // account.
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null && account.equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private JSONObject frame(String name, String key, String value) throws Exception {
        // Waits for a frame with this name and, when key is given, with that key equal to value.
        until(() -> frames.stream().anyMatch(f -> f.optString("frame").equals(name) && (key == null || f.optString(key).equals(value))));
        // Returns the latest frame with the name, by keeping the last one in the stream.
        return frames.stream().filter(f -> f.optString("frame").equals(name)).reduce((a, b) -> b).get();
    }

    /**
     * Reads the state field of the call document for callId.
     */
    private String state() { return FirebaseFirestore.getInstance().collection("wakeCalls").document(callId).get().getResult().getString("state"); }

    // The caller invites, the callee accepts, then the caller rings and the relay's push reaches the callee.
    @Before public void ringing() throws Exception {
        Hosts.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        cloud = new CloudSyncController(activity, new WebView(activity));
        // A per-run base-36 suffix keeps both email accounts distinct from those of earlier runs.
        String suffix = Long.toString(System.nanoTime(), 36);
        String from = signIn("caller" + suffix + "@example.com");
        caller = new WakeClient(activity, sink);
        caller.createInvite();
        // The invite code comes back in the onWakeInvite frame.
        String code = frame("onWakeInvite", null, null).getString("code");
        callee = signIn("callee" + suffix + "@example.com");
        new WakeClient(activity, sink).acceptInvite(code);
        assertTrue(frame("onWakeAccept", "ok", "true").getBoolean("ok"));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Accepting writes a peer entry on each side: the callee lists the caller as wakesMe, and
        // the caller lists the callee as canWake.
        assertEquals("wakesMe", db.document("wakePeers/" + callee + "/list/" + from).get().getResult().getString("role"));
        assertEquals("canWake", db.document("wakePeers/" + from + "/list/" + callee).get().getResult().getString("role"));

        // The ring is sent as the caller, so the caller signs in again before ringing.
        signIn("caller" + suffix + "@example.com");
        caller.ring(callee, "t1");
        callId = frame("onWakeCall", "state", "ringing").getString("callId");
        // The push is built only after the relay shows it received this call.
        until(() -> Hosts.relayed.contains(callId));
        Map<String, String> push = new HashMap<>();
        push.put("type", "wake"); push.put("callId", callId); push.put("fromName", "caller" + suffix);
        // Delivers the push the relay would send, carrying the wake type, call id and caller name,
        // straight to the service.
        Robolectric.buildService(AppUpdateMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("relay").setData(push).build());
        assertNotNull(shadowOf(notices).getNotification(WakeRing.NOTICE));
        // The test bodies act as the callee.
        signIn("callee" + suffix + "@example.com");
    }

    @After public void close() { caller.close(); cloud.destroy(); }

    @Test public void answeredCallReachesTheCaller() throws Exception {
        // The ringing screen opens with the exact intent that the notice's full-screen
        // PendingIntent carries.
        Intent screen = shadowOf(shadowOf(notices).getNotification(WakeRing.NOTICE).fullScreenIntent).getSavedIntent();
        WakeCallActivity call = Robolectric.buildActivity(WakeCallActivity.class, screen).setup().get();
        // The answer button is found by its localized label.
        find((ViewGroup) call.getWindow().getDecorView(), UiLocale.text(call, "ردّ")).performClick();
        assertEquals("answered", frame("onWakeCall", "state", "answered").getString("state"));
        assertEquals("answered", state());
        assertNull(shadowOf(notices).getNotification(WakeRing.NOTICE));
        // Answering opens the main screen asynchronously, so this waits for the started activity.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fajrOpen", false));
        assertTrue(call.isFinishing());
    }

    @Test public void unansweredCallBecomesMissed() throws Exception {
        // Advancing the main looper by the ring time lets the caller's ring timer end the call as
        // missed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(WakeClient.RING_SECONDS));
        assertEquals("missed", frame("onWakeCall", "state", "missed").getString("state"));
        // The callee's own ring timer then fires and leaves the missed-call notice.
        shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms().stream()
            .filter(a -> WakeRing.TIMEOUT.equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().get().operation.send();
        // The missed-call notice id is NOTICE + 1 + |hashCode % 50|, so it falls between NOTICE +
        // 1 and NOTICE + 50: a hash of -123 gives -23, so NOTICE + 24.
        int missed = Math.abs(callId.hashCode() % 50) + WakeRing.NOTICE + 1;
        // The ringing notice must be gone and the missed one present once the timer's work
        // completes.
        until(() -> shadowOf(notices).getNotification(WakeRing.NOTICE) == null && shadowOf(notices).getNotification(missed) != null);
        assertEquals(UiLocale.text(app, "مكالمة صحبة فائتة"), shadowOf(notices).getNotification(missed).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("missed", state());

        // An end message that overtakes its wake message keeps that call from ringing at all.
        Map<String, String> late = new HashMap<>();
        // A fresh call id keeps this pair of messages apart from the call just missed.
        late.put("type", "wakeEnd"); late.put("callId", "overtaken" + callId); late.put("state", "cancelled");
        AppUpdateMessagingService push = Robolectric.buildService(AppUpdateMessagingService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("relay").setData(late).build());
        // The same map is resent with only the type changed, so the wake message carries the id
        // that was already ended.
        late.put("type", "wake");
        push.onMessageReceived(new RemoteMessage.Builder("relay").setData(late).build());
        assertNull(shadowOf(notices).getNotification(WakeRing.NOTICE));
    }

    /**
     * Depth-first search for the first Button whose text equals the label; returns null when none
     * matches.
     */
    private static View find(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
            if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) return find((ViewGroup) v, text);
        }
        return null;
    }
}
