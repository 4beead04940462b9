/*
 * Robolectric tests of the app update flow. AppUpdateController's check, download and install run
 * against a manifest and an APK that serve writes into Hosts. A second path runs from
 * AppUpdateReceiver through AppUpdateCheckJob to AppUpdateMessagingService notices. Before each
 * test the installed package is set to version 1, and version-2 archive info is registered for
 * both cache file names, with identical signatures. Every controller built by controller() appends
 * each status it reports to states, and await polls the newest of them.
 */
package com.brivevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;

import com.brivevo.stubs.Hosts;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The same address goes into the manifest's url field and into the push data in the notice
     * test.
     */
    private static final String URL = "https://updates.example/releases/brivevo-2.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every status JSON reported, in order. await only looks at the last one.
     */
    private final List<JSONObject> states = new ArrayList<>();
    /**
     * Set by serve, so the push test can send the same hash the manifest announced.
     */
    private String sha;

    @Before public void installed() throws Exception {
        Hosts.start();
        // The mutable package info lets the test rewrite the installed version and signatures in
        // place.
        PackageInfo me = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        me.setLongVersionCode(1);
        me.versionName = "1.0";
        me.signingInfo = signed();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(2);
        archive.versionName = "2.0";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signingInfo = signed();
        // Robolectric's package manager only returns archive info for registered paths. Both file
        // names under cache/updates therefore get the version-2 archive, with minSdk 26 and the
        // same signature as the installed app.
        for (String name : new String[] {"update.part", "Brivevo-update.apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getCacheDir(), "updates/" + name).getAbsolutePath(), archive);
        // Granted so that the notice test can count posted notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static SigningInfo signed() {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        return info;
    }

    /** Puts the release bytes and a manifest naming the hash of {@code named} on the stand-in. */
    private void serve(int code, int minSdk, byte[] bytes, byte[] named) throws Exception {
        Files.write(Hosts.file("updates.example", "releases/brivevo-2.apk").toPath(), bytes);
        // The hash is of named, not of bytes. When the two differ, as in the verify test ("not the
        // release" served, "the real release" hashed), the downloaded file cannot match the
        // manifest.
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(named));
        // size is the length of the bytes actually served.
        Files.write(Hosts.file("updates.example", "api/app-update").toPath(), new JSONObject()
                .put("packageName", "com.brivevo.app").put("available", true).put("versionCode", code)
                .put("versionName", "2.0").put("minSdk", minSdk).put("url", URL).put("sha256", sha)
                .put("size", bytes.length).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 1500 times, idling the main looper and sleeping 20 ms between tries, which is at
     * least 30 s, and then fails with "timed out". It returns the first non-null value.
     */
    private static <T> T until(Supplier<T> value) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    private JSONObject await(String status) throws Exception {
        // Matches only when the latest status is the one asked for. A matching status that has
        // already been followed by another is missed, and the wait times out.
        return until(() -> states.isEmpty() || !states.get(states.size() - 1).optString("status").equals(status)
                ? null : states.get(states.size() - 1));
    }

    private AppUpdateController controller(Activity activity) {
        return new AppUpdateController(activity, json -> {
            // A report that is not valid JSON becomes an AssertionError, so the test fails instead
            // of hanging.
            try { states.add(new JSONObject(json)); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test public void releaseGoesFromCheckThroughThreePartDownloadToInstallIntent() throws Exception {
        // 3 × 1024 × 1024 + 7 = 3,145,735 bytes; the seed 7 makes the content the same on every
        // run.
        byte[] apk = new byte[3 * 1024 * 1024 + 7];
        new Random(7).nextBytes(apk);
        serve(2, 26, apk, apk);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdateController update = controller(activity);
        update.check(true);
        // The manifest's versionCode 2 is above the installed 1, so the check reports "available".
        assertEquals(2, await("available").getInt("versionCode"));
        update.download();
        // "ready" is reached once downloaded equals the full 3,145,735 bytes.
        assertEquals(apk.length, await("ready").getLong("downloaded"));
        // The app is allowed to request package installs before install() is called.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update.install();
        // Polled because the install intent may be started after install() has already returned.
        Intent install = until(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The URI names the finished file, Brivevo-update.apk, not update.part, under the
        // com.brivevo.app.updates authority.
        assertEquals(Uri.parse("content://com.brivevo.app.updates/updates/Brivevo-update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void oneStreamDownloadOfOtherBytesEndsInVerifyError() throws Exception {
        serve(2, 26, "not the release".getBytes(StandardCharsets.UTF_8), "the real release".getBytes(StandardCharsets.UTF_8));
        AppUpdateController update = controller(Robolectric.buildActivity(Activity.class).setup().get());
        update.check(true);
        await("available");
        update.download();
        assertEquals("verify", await("error").getString("error"));
    }

    @Test public void checkReportsCurrentOrUnsupportedWhenNotNewerForThisDevice() throws Exception {
        AppUpdateController update = controller(Robolectric.buildActivity(Activity.class).setup().get());
        // versionCode 1 equals the installed version, so the check reports "current".
        serve(1, 26, new byte[1], new byte[1]);
        update.check(true);
        await("current");
        // serve overwrites the same files, so the same controller now sees version 2, but with
        // minSdk 99, which is above the device's SDK.
        serve(2, 99, new byte[1], new byte[1]);
        update.check(true);
        await("unsupported");
    }

    @Test public void receiverArmsTheJobAndTheJobThenAPushPostTheNoticeOnce() throws Exception {
        serve(2, 26, new byte[1], new byte[1]);
        new AppUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // A package-replaced broadcast must leave a pending job with the IMMEDIATE id.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(AppUpdateNotifications.IMMEDIATE));
        AppUpdateCheckJob job = Robolectric.setupService(AppUpdateCheckJob.class);
        // The job is started by hand with the same IMMEDIATE id rather than by the scheduler.
        job.onStartJob(new JobParameters(null, null, AppUpdateNotifications.IMMEDIATE, null, null, null, 0, false, false, false, null, null, null));
        until(() -> shadowOf(job).getIsJobFinished() ? true : null);
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notices).size());
        // Clearing the notices lets the push steps count from zero.
        notices.cancelAll();
        // The push carries the manifest's fields as strings under kind app_update. size "1"
        // matches the one-byte release served above.
        Map<String, String> data = new HashMap<>(Map.of("kind", "app_update", "packageName", "com.brivevo.app",
                "available", "true", "versionCode", "2", "versionName", "2.0", "minSdk", "26", "url", URL, "sha256", sha, "size", "1"));
        AppUpdateMessagingService push = Robolectric.setupService(AppUpdateMessagingService.class);
        push.onMessageReceived(new RemoteMessage.Builder("updates").setData(data).build());
        // Version 2 was already announced by the job, so the same push posts nothing.
        assertEquals(0, shadowOf(notices).size());
        data.put("versionCode", "3");
        push.onMessageReceived(new RemoteMessage.Builder("updates").setData(data).build());
        // versionCode 3 has not been announced yet, so exactly one notice appears.
        assertEquals(1, shadowOf(notices).size());
    }
}
