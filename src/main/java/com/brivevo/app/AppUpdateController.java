/*
 * Runs an in-app update flow for an Android activity. It fetches a JSON release manifest over
 * HTTPS, downloads the matching APK through AppUpdateDownloader, checks it against AppUpdatePolicy
 * and the installed package's signers, and hands it to the system installer. All network and file
 * work runs on one single-thread executor. The public entry points refuse to start while the
 * shared busy or destroyed flags are set. Every state change goes through change(), which
 * serialises a snapshot to JSON and posts it to the Listener on the UI thread. The expected order
 * is check(), then download() once available, then install() once ready; resume() completes an
 * install that waited for the unknown-sources permission.
 */
package com.brivevo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateController {
    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences prefs;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * state is one of idle, checking, available, unsupported, current, downloading, verifying,
     * ready, permission or error; error names the failing stage (check, download, verify, install)
     * or is empty.
     */
    private volatile String state = "idle", error = "";
    private volatile AppUpdatePolicy release;
    /**
     * Written by the worker thread in check() and read by snapshot(); notes() limits each array to
     * at most six entries.
     */
    private String[] notesAr = new String[0], notesEn = new String[0], notesUr = new String[0], notesBn = new String[0], notesTr = new String[0];
    private volatile int progress;
    private volatile boolean busy, manual, cancelled, pendingInstall, destroyed;
    /**
     * lastAutomaticCheck uses the elapsedRealtime clock, so changes to the wall clock do not
     * affect the one-minute throttle.
     */
    private volatile long transferred, bytesPerSecond, lastAutomaticCheck;
    /**
     * Holds the manifest connection opened by open() so destroy() can disconnect it from another
     * thread.
     */
    private volatile HttpURLConnection connection;
    /**
     * Set only while a download runs, so cancel() can reach the active transfer.
     */
    private volatile AppUpdateDownloader downloader;

    interface Listener { void state(String json); }

    AppUpdateController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        prefs = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
        // Stale partial or week-old files are removed each time a controller is built.
        cleanupOld();
    }

    private long installedCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Uses the long version code on API 28+ and the int field before that. Any failure
            // reports 0, so check()'s `next.code > installedCode()` test treats any positive
            // release code as higher.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) { return 0; }
    }

    private String installedVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    synchronized String snapshot() {
        try {
            JSONObject value = new JSONObject()
                    .put("status", state)
                    .put("error", error)
                    .put("progress", progress)
                    .put("manual", manual)
                    .put("downloaded", transferred)
                    .put("bytesPerSecond", bytesPerSecond)
                    .put("installedCode", installedCode())
                    .put("installedVersion", installedVersion());
            // Reads release once so every version field comes from the same policy, even if a
            // check replaces it meanwhile.
            AppUpdatePolicy current = release;
            if (current != null) value
                    .put("versionCode", current.code).put("version", current.version).put("size", current.size).put("minimumAndroid", current.minSdk)
                    .put("notesAr", new JSONArray(Arrays.asList(notesAr)))
                    .put("notesEn", new JSONArray(Arrays.asList(notesEn)))
                    .put("notesUr", new JSONArray(Arrays.asList(notesUr)))
                    .put("notesBn", new JSONArray(Arrays.asList(notesBn)))
                    .put("notesTr", new JSONArray(Arrays.asList(notesTr)));
            return value.toString();
        } catch (Exception e) { return "{}"; }
    }

    private void emit() {
        // The JSON is built on the calling thread before posting, so the listener sees the state
        // as it was at this change, not when the UI thread gets to it.
        String json = snapshot();
        activity.runOnUiThread(() -> {
            // Both flags are checked because the posted callback may run after destroy() or after
            // the activity has died.
            if (!destroyed && !activity.isDestroyed()) listener.state(json);
        });
    }

    private void change(String next, String failure) {
        state = next;
        error = failure;
        emit();
    }

    synchronized void check(boolean explicit) {
        if (destroyed) return;
        // While busy, an explicit request only sets manual and re-emits so the UI reflects the
        // user's action; no second request starts.
        if (busy) {
            if (explicit) {
                manual = true;
                emit();
            }
            return;
        }
        // An automatic check within 60,000 ms of the last automatic one only re-emits. For
        // example, last at 100,000 and now 130,000 gives 30,000, so no request is made. Explicit
        // checks skip this throttle and leave the timestamp alone.
        if (!explicit && lastAutomaticCheck > 0 && SystemClock.elapsedRealtime() - lastAutomaticCheck < 60000) {
            emit();
            return;
        }
        // The timestamp is stamped before the request, so a failed automatic check still counts
        // toward the throttle.
        if (!explicit) lastAutomaticCheck = SystemClock.elapsedRealtime();
        manual = explicit;
        busy = true;
        change("checking", "");
        io.execute(() -> {
            try {
                HttpURLConnection conn = open("https://updates.example/api/app-update");
                JSONObject json;
                try (InputStream input = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The size test runs before writing, so a chunk that would cross 65,536
                        // bytes fails. For example, 63,000 buffered plus a 4,096-byte read gives
                        // 67,096 and is rejected.
                        if (out.size() + count > 65536) throw new IOException("Manifest too large");
                        out.write(buffer, 0, count);
                    }
                    json = new JSONObject(out.toString("UTF-8"));
                } finally {
                    // Disconnecting and clearing the field here means destroy() never disconnects
                    // a finished request.
                    conn.disconnect();
                    connection = null;
                }
                if (!"com.brivevo.app".equals(json.optString("packageName"))) throw new IOException("Wrong application");
                // getInt, getString and getLong throw on missing or mistyped fields, so a
                // malformed manifest ends in the error state with "check".
                AppUpdatePolicy next = new AppUpdatePolicy(
                        json.getInt("versionCode"), json.getString("versionName"),
                        json.getInt("minSdk"), json.getString("url"),
                        json.getString("sha256"), json.getLong("size"));
                // optBoolean defaults to false, so a manifest without "available" is treated as a
                // failure too.
                if (!json.optBoolean("available")) throw new IOException("Release not available");
                release = next;
                notesAr = notes(json.optJSONArray("notesAr"));
                notesEn = notes(json.optJSONArray("notesEn"));
                notesUr = notes(json.optJSONArray("notesUr"));
                notesBn = notes(json.optJSONArray("notesBn"));
                notesTr = notes(json.optJSONArray("notesTr"));
                prefs.edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
                // If the release is not installable on this device but its code is still higher
                // than the installed one, the state becomes unsupported; otherwise it is current.
                if (next.newerThan(installedCode(), Build.VERSION.SDK_INT)) change("available", "");
                else change(next.code > installedCode() ? "unsupported" : "current", "");
            } catch (Exception e) {
                // A failed check stores lastAttempt 39,600,000 ms (11 hours) earlier than now,
                // while a success stores the current time.
                prefs.edit().putLong("lastAttempt", System.currentTimeMillis() - 39_600_000L).apply();
                change("error", "check");
            } finally {
                // Clearing busy in finally frees the controller on every path, including
                // exceptions.
                busy = false;
            }
        });
    }

    /**
     * Only the first six entries are read, and empty or over-300-character items are dropped. An
     * eight-item list therefore yields at most six notes, and a missing array yields an empty one.
     */
    private String[] notes(JSONArray value) {
        if (value == null) return new String[0];
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < Math.min(6, value.length()); i++) {
            String item = value.optString(i);
            if (!item.isEmpty() && item.length() <= 300) out.add(item);
        }
        return out.toArray(new String[0]);
    }

    private HttpURLConnection open(String address) throws Exception {
        URL url = new URL(address);
        // Protocol and host are checked before any connection is opened.
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())) throw new IOException("Untrusted server");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Published before getResponseCode(), which performs the request, so destroy() can abort a
        // blocking connect or read.
        connection = c;
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // With redirects off, any non-200 reply, including a redirect, is rejected below rather
        // than followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "Brivevo/" + installedVersion() + " (Android " + Build.VERSION.SDK_INT + ")");
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setUseCaches(false);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("Update server unavailable");
        }
        return c;
    }

    /**
     * Fixed file names mean each completed download replaces the previous archive.
     */
    private File apk() { return new File(directory(), "Brivevo-update.apk"); }
    private File directory() { return new File(activity.getCacheDir(), "updates"); }

    synchronized void download() {
        // A download starts only when idle and when the known release is still installable over
        // the current version.
        if (destroyed || busy || release == null || !release.newerThan(installedCode(), Build.VERSION.SDK_INT)) return;
        AppUpdatePolicy expected = release;
        // Counters are reset before the "downloading" emit so the UI does not show figures from an
        // earlier transfer.
        manual = true; busy = true; cancelled = false; progress = 0; transferred = 0; bytesPerSecond = 0;
        change("downloading", "");
        io.execute(() -> {
            File partial = new File(directory(), "update.part");
            AppUpdateDownloader transfer = null;
            boolean verifying = false;
            try {
                // An existing archive of the expected size is reused if it still verifies. If
                // verification throws, the file is deleted and downloaded again.
                if (apk().isFile() && apk().length() == expected.size) {
                    try {
                        verifyArchive(apk(), expected); progress = 100; transferred = expected.size;
                        change("ready", ""); return;
                    } catch (Exception stale) { apk().delete(); }
                }
                String agent = "Brivevo/" + installedVersion() + " (Android " + Build.VERSION.SDK_INT + ")";
                // The connection factory accepts only the exact URL from the manifest.
                transfer = new AppUpdateDownloader(expected, directory(), address -> {
                    if (!address.equals(expected.url)) throw new IOException("Untrusted release");
                    HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                    c.setRequestProperty("User-Agent", agent);
                    return c;
                }, (bytes, total, speed) -> {
                    transferred = bytes;
                    bytesPerSecond = speed;
                    // Percent of bytes received: 3,000,000 of 12,000,000 gives 25, capped at 100.
                    progress = (int) Math.min(100, bytes * 100 / total);
                    emit();
                });
                // The downloader is published before the cancelled test. A cancel() that ran
                // earlier is applied here, and one that runs later reaches it through the field.
                downloader = transfer;
                if (cancelled || destroyed) transfer.cancel();
                partial = transfer.download();
                if (cancelled || destroyed) throw new InterruptedIOException();
                // Marks that the transfer finished, so failures from here are reported as "verify"
                // and the downloaded data is discarded.
                verifying = true;
                change("verifying", "");
                verifyArchive(partial, expected);
                if (cancelled || destroyed) throw new InterruptedIOException();
                // Removes any previous archive so the rename moves the verified file under the
                // fixed apk() name.
                apk().delete();
                if (!partial.renameTo(apk())) throw new IOException("Could not save release");
                transfer.verified();
                progress = 100; transferred = expected.size; bytesPerSecond = 0;
                change("ready", "");
            } catch (Exception e) {
                partial.delete();
                if (verifying && !cancelled && transfer != null) transfer.discard();
                // A cancellation returns to available with no error; anything else is an error
                // tagged with the stage that failed.
                change(cancelled ? "available" : "error", cancelled ? "" : verifying ? "verify" : "download");
            } finally {
                downloader = null;
                busy = false;
            }
        });
    }

    /**
     * Not synchronized, so it can run while a download holds the worker thread. The flag is set
     * first so the worker notices even before the downloader is published.
     */
    void cancel() {
        cancelled = true;
        AppUpdateDownloader d = downloader;
        if (d != null) d.cancel();
    }

    private void verifyArchive(File file, AppUpdatePolicy expected) throws Exception {
        // Besides the policy's own check, the archive is parsed by PackageManager and compared
        // with both the manifest and the installed app.
        expected.verify(file);
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = activity.getPackageManager();
        PackageInfo remote = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo local = manager.getPackageInfo(activity.getPackageName(), flags);
        if (remote == null || !activity.getPackageName().equals(remote.packageName) ||
                (Build.VERSION.SDK_INT >= 28 ? remote.getLongVersionCode() : remote.versionCode) != expected.code ||
                !expected.version.equals(remote.versionName) || !expected.newerThan(installedCode(), Build.VERSION.SDK_INT))
            throw new SecurityException("Release identity mismatch");
        // ApplicationInfo.minSdkVersion exists only from API 24, so the device-support test is
        // skipped below that.
        if (remote.applicationInfo == null || Build.VERSION.SDK_INT >= 24 && remote.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new SecurityException("Unsupported device");
        Signature[] remoteSigners = Build.VERSION.SDK_INT >= 28 ? remote.signingInfo.getApkContentsSigners() : remote.signatures;
        Signature[] localSigners = Build.VERSION.SDK_INT >= 28 ? local.signingInfo.getApkContentsSigners() : local.signatures;
        // Both signer arrays must be non-empty and the same size before their hashes are compared.
        if (remoteSigners == null || localSigners == null || remoteSigners.length != localSigners.length || remoteSigners.length == 0)
            throw new SecurityException("Missing certificate");
        // Signers are compared as sets of SHA-256 certificate hashes, so their order does not
        // matter.
        Set<String> remoteHashes = new HashSet<>(), localHashes = new HashSet<>();
        for (Signature signature : remoteSigners) remoteHashes.add(AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        for (Signature signature : localSigners) localHashes.add(AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        if (!remoteHashes.equals(localHashes)) throw new SecurityException("Signing identity mismatch");
    }

    synchronized void install() {
        // Install runs only from ready, or from permission when retried after the settings screen.
        if (destroyed || busy || release == null || !"ready".equals(state) && !"permission".equals(state)) return;
        busy = true;
        AppUpdatePolicy expected = release;
        io.execute(() -> {
            try {
                // The archive on disk is checked again because it may have changed since the
                // download finished.
                verifyArchive(apk(), expected);
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    try {
                        // From API 26 the app needs per-app permission to request installs.
                        // pendingInstall lets resume() retry once the user returns from settings.
                        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                            pendingInstall = true;
                            change("permission", "");
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                            return;
                        }
                        // The authority must match a FileProvider declared as the package name
                        // plus ".updates".
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk());
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The ClipData carries the URI so the read grant applies to the installer.
                        intent.setClipData(ClipData.newRawUri("Brivevo update", uri));
                        // The state returns to ready so install() can run again if the user backs
                        // out of the installer.
                        pendingInstall = false;
                        change("ready", "");
                        activity.startActivity(intent);
                    } catch (Exception e) { change("error", "install"); }
                });
            } catch (Exception e) {
                // A failed check removes the archive, so the next download() fetches it again.
                apk().delete();
                change("error", "verify");
            } finally {
                // This runs on the worker and can clear busy before the posted UI block launches
                // the installer.
                busy = false;
            }
        });
    }

    /**
     * Retries the deferred install only once permission is granted, and always emits so the UI
     * refreshes on return.
     */
    void resume() {
        if (pendingInstall) {
            pendingInstall = false;
            if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls()) install();
        }
        emit();
    }

    private void cleanupOld() {
        File dir = directory();
        File[] files = dir.listFiles();
        if (files == null) return;
        // Removes every leftover .part file and any file older than 604,800,000 ms (7 days). If
        // the directory is missing, listFiles returns null and nothing happens.
        for (File file : files) if (file.getName().endsWith(".part") || System.currentTimeMillis() - file.lastModified() > 604_800_000L)
            AppUpdateDownloader.delete(file);
    }

    void destroy() {
        // destroyed is set first so posted callbacks are dropped. Then the download is cancelled,
        // the manifest connection is dropped, and shutdownNow interrupts the worker.
        destroyed = true;
        cancel();
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        io.shutdownNow();
    }
}
