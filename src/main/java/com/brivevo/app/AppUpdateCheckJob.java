/*
 * Runs one update check per started job on its own thread, keyed by job id in runs so a restart or
 * stop can cancel the earlier attempt. Each Check fetches a JSON manifest over HTTP, caps its
 * size, checks the package name, then builds an AppUpdatePolicy and passes it to
 * AppUpdateNotifications. The finish step runs on the main thread. It calls jobFinished only if
 * this Check is still the registered run and was not stopped, asking for a reschedule when the
 * check failed.
 */
package com.brivevo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class AppUpdateCheckJob extends JobService {
    private final ConcurrentHashMap<Integer, Check> runs = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(JobParameters params) {
        Check check = new Check(params);
        Check old = runs.put(params.getJobId(), check);
        // A new start for the same id stops the older run. That run's later conditional remove
        // then fails.
        if (old != null) old.stop();
        check.thread = new Thread(check, "brivevo-update-check");
        check.thread.start();
        // Returning true means the work continues on the thread, which reports completion through
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Check check = runs.remove(params.getJobId());
        if (check != null) check.stop();
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    @Override
    public void onDestroy() {
        for (Check check : runs.values()) check.stop();
        runs.clear();
        super.onDestroy();
    }

    final class Check implements Runnable {
        final JobParameters params;
        Thread thread;
        volatile boolean stopped;
        volatile HttpURLConnection connection;

        Check(JobParameters params) {
            this.params = params;
        }

        void stop() {
            // The flag is set first so run sees it. Disconnecting then unblocks pending network
            // I/O.
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            if (thread != null) thread.interrupt();
        }

        @Override
        public void run() {
            boolean retry = false;
            try {
                // If notifications aren't permitted, the run ends without a retry, and finally
                // still posts the finish step.
                if (!AppUpdateNotifications.permitted(AppUpdateCheckJob.this)) return;
                HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example/api/app-update").openConnection();
                connection = c; c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                c.setRequestProperty("Accept-Encoding", "identity"); c.setRequestProperty("User-Agent", "Brivevo background update check");
                // Any status other than 200 counts as a failure and is retried, including
                // redirects, since following them is turned off.
                if (stopped) return; if (c.getResponseCode() != 200) throw new IOException("Update service unavailable");
                JSONObject json;
                try (InputStream in = c.getInputStream(); var out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096]; int n;
                    while ((n = in.read(buffer)) != -1) {
                        // For example, with 63,000 bytes buffered, a 4096-byte read would make
                        // 67,096 and aborts the download.
                        if (stopped) return; if (out.size() + n > 65536) throw new IOException("Manifest too large");
                        out.write(buffer, 0, n);
                    }
                    json = new JSONObject(out.toString("UTF-8"));
                }
                if (!"com.brivevo.app".equals(json.optString("packageName"))) throw new IOException("Wrong application");
                // A missing or mistyped field makes getInt or getString throw, which sends the run
                // to the retry path.
                AppUpdatePolicy release = new AppUpdatePolicy(json.getInt("versionCode"), json.getString("versionName"), json.getInt("minSdk"), json.getString("url"), json.getString("sha256"), json.getLong("size"));
                if (!stopped) AppUpdateNotifications.deliver(AppUpdateCheckJob.this, release, json.optBoolean("available", false));
            } catch (Exception error) {
                // Failed checks are retried unless the job was stopped.
                retry = !stopped;
            } finally {
                HttpURLConnection c = connection;
                if (c != null) c.disconnect();
                connection = null;
                // Copied into an effectively final local so the lambda can capture it.
                boolean reschedule = retry;
                main.post(() -> {
                    // The two-argument remove only succeeds while this Check is still mapped, so a
                    // replaced run never calls jobFinished.
                    if (runs.remove(params.getJobId(), this) && !stopped) jobFinished(params, reschedule);
                });
            }
        }
    }
}
