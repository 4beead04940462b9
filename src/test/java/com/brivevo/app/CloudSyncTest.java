/*
 * Robolectric tests of cloud sync, driven through MainActivity's "Native" JavaScript bridge: first
 * push, merging another device's edit, uploading a pending journal from a background job, and
 * deleting the account. signIn picks the account with CredentialManager.account, builds
 * MainActivity, takes the bridge from its WebView, calls cloudSignIn and waits for an initialized
 * snapshot with that email. state parses the bridge's cloudSnapshot. stored reads the server
 * document users/<uid>/brivevo/state for comparison. close tears the activity down after each
 * test.
 */
package com.brivevo.app;

import static com.brivevo.app.OutsideHostsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.credentials.CredentialManager;

import com.brivevo.stubs.Hosts;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private ActivityController<MainActivity> main;
    private MainActivity.Bridge cloud;


    /**
     * data goes in unquoted as a JSON object. Each of its values is itself JSON text held in a
     * string, for example bookmarks "[10]".
     */
    static String payload(String data) { return "{\"format\":\"brivevo-backup\",\"version\":1,\"data\":" + data + "}"; }

    private JSONObject state() throws Exception { return new JSONObject(cloud.cloudSnapshot()); }

    private String uid;

    private DocumentSnapshot stored() { return FirebaseFirestore.getInstance().document("users/" + uid + "/brivevo/state").get().getResult(); }

    // Signs in through MainActivity's bridge as the given account and waits for the first server snapshot.
    private void signIn(String account) throws Exception {
        CredentialManager.account = account;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        cloud = (MainActivity.Bridge) shadowOf(OutsideHostsTest.find(main.get().getWindow().getDecorView(), WebView.class)).getJavascriptInterface("Native");
        cloud.cloudSignIn();
        // Both fields are checked, so an initialized snapshot for another account does not end the
        // wait.
        until(() -> { try { return state().getBoolean("initialized") && account.equals(state().getString("email")); } catch (Exception e) { return false; } });
        uid = state().getString("uid");
    }

    /**
     * Skipped when a test has already destroyed the activity, as the background job test does.
     */
    @After public void close() { if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy(); }

    @Test public void pushReachesSyncedAndConflictingEditMerges() throws Exception {
        signIn("sync-one@example.com");
        // A new account has no stored document yet, so the status is "empty".
        assertEquals("empty", state().getString("status"));
        // The second argument is the revision the edit starts from. Starting from 0, the first
        // push creates revision 1.
        cloud.cloudPush(payload("{\"bookmarks\":\"[10]\",\"lastPage\":\"4\"}"), 0);
        until(() -> { try { return state().getString("status").equals("synced"); } catch (Exception e) { return false; } });
        assertEquals(1, state().getLong("revision"));
        assertEquals(1L, (long) stored().getLong("revision"));
        assertEquals("[10]", new JSONObject(stored().getString("payload")).getJSONObject("data").getString("bookmarks"));

        // A second device adds a bookmark and moves the page; this one adds another bookmark from revision 1.
        Map<String, Object> other = new HashMap<>();
        other.put("payload", payload("{\"bookmarks\":\"[10,20]\",\"lastPage\":\"7\",\"theme\":\"\\\"dark\\\"\"}"));
        other.put("revision", 2L);
        FirebaseFirestore.getInstance().document("users/" + uid + "/brivevo/state").set(other);
        // Waiting until the snapshot shows revision 2 ensures the next push, still based on
        // revision 1, conflicts.
        until(() -> { try { return state().getLong("revision") == 2; } catch (Exception e) { return false; } });
        // The merge works from base revision 1. Bookmarks: base [10], other device [10,20], this
        // push [10,30], giving [10,20,30]. lastPage: base 4, other 7, this push unchanged at 4, so
        // 7 wins. The result is revision 3.
        cloud.cloudPush(payload("{\"bookmarks\":\"[10,30]\",\"lastPage\":\"4\",\"theme\":\"\\\"dark\\\"\"}"), 1);
        until(() -> { try { return state().getLong("revision") == 3 && state().getString("status").equals("synced"); } catch (Exception e) { return false; } });
        JSONObject data = new JSONObject(stored().getString("payload")).getJSONObject("data");
        assertEquals("[10,20,30]", data.getString("bookmarks"));
        assertEquals("7", data.getString("lastPage"));
        // A string entry stays JSON text through the merge.
        assertEquals("\"dark\"", data.getString("theme"));
    }

    @Test public void backgroundJobUploadsPendingJournal() throws Exception {
        signIn("sync-two@example.com");
        // The journal is written, then the app goes away before its own upload runs.
        cloud.cloudPush(payload("{\"duaFavorites\":\"[3]\"}"), 0);
        main.pause().stop().destroy();
        SharedPreferences prefs = main.get().getSharedPreferences("cloud_sync", 0);
        // The journal sits in the "cloud_sync" preferences under <uid>_pending until an upload
        // clears it.
        assertTrue(prefs.contains(uid + "_pending"));
        CloudSyncJobService job = Robolectric.buildService(CloudSyncJobService.class).create().get();
        // true means the job keeps running after onStartJob returns.
        assertTrue(job.onStartJob(null));
        until(() -> !prefs.contains(uid + "_pending"));
        assertEquals(1L, (long) stored().getLong("revision"));
        assertEquals("[3]", new JSONObject(stored().getString("payload")).getJSONObject("data").getString("duaFavorites"));
        // After the upload, the acknowledged revision is the server's 1.
        assertEquals(1, prefs.getLong(uid + "_ackRevision", 0));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void deletingTheAccountErasesCloudAndLocalState() throws Exception {
        Hosts.start();
        signIn("sync-three@example.com");
        cloud.cloudPush(payload("{\"bookmarks\":\"[5]\"}"), 0);
        until(() -> { try { return state().getString("status").equals("synced"); } catch (Exception e) { return false; } });
        cloud.cloudDelete();
        until(() -> { try { return state().getBoolean("deletionSucceeded"); } catch (Exception e) { return false; } });
        assertEquals("signedOut", state().getString("status"));
        // Deletion must remove the server document, sign the user out and drop every local key
        // that starts with the uid.
        assertTrue(!stored().exists());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        for (String key : main.get().getSharedPreferences("cloud_sync", 0).getAll().keySet()) assertTrue(key, !key.startsWith(uid));
    }
}
