/*
 * Hosts the bundled page in a WebView and connects it to the app's native features. The page calls
 * the Bridge, exposed as "Native", and the Bridge hands work to the schedulers and controllers;
 * results go back by evaluating window callbacks through send. Intents from notices and widgets
 * become JSON, and they are queued in intents while the page is loading, then flushed in
 * onPageFinished. The lifecycle methods forward resume, pause and destroy to the controllers and
 * recompute keep-screen-on from three flags the page sets. Slow work runs one task at a time on
 * the io executor, which is shut down on destroy.
 */
package com.brivevo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one main screen: the bundled app page in a WebView under the launch curtain, the
 * controllers it drives, and the bridge ("Native") the page calls. Intents from notices and
 * widgets are handed to the page through window.onNativeIntent.
 */
public class MainActivity extends Activity {
    static final String PAGE = "file:///android_asset/app.html";
    /**
     * Only these extras reach the page; any other extra on an intent is dropped.
     */
    private static final String[] EXTRAS = {"openPrayer", "openKhatma", "fajrRun", "fajrOpen", "dailyReminderKind", "dailyReminderItem", "openAppUpdate", "widgetRoute"};
    /**
     * One thread, so startup scheduling, weather loads and recitation downloads run strictly one
     * after another in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * JSON strings for intents that arrived while pageReady was false, kept in arrival order.
     */
    private final List<String> intents = new ArrayList<>();
    private FrameLayout root;
    private WebView web;
    private LaunchScreen launch;
    private AppSurfaceDrawable surface;
    private QiblaController qibla;
    private AutomaticLocation location;
    private AppUpdateController updates;
    private CloudSyncController cloud;
    private ChallengeClient challenge;
    private WakeClient wake;
    /**
     * pageReady is set by the WebView client. prayerPageOpen, recitationListening,
     * readerFullScreen and locating are set by the page on the UI thread, and foreground by
     * onResume and onPause.
     */
    private boolean pageReady, foreground, prayerPageOpen, recitationListening, readerFullScreen, locating;
    /**
     * 0 means the activity is not in the background; it is set in onPause and cleared in onResume.
     */
    private long backgroundedAt;
    /**
     * A generation counter. A download captures its value when queued and stops once the value
     * moves on.
     */
    private final AtomicInteger recitationCancels = new AtomicInteger();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppSupportEntryCounter.enter(this);
        boolean dark = getSharedPreferences("launch-style", MODE_PRIVATE).getBoolean("dark", false);
        // The window colour is set before any content exists, so the first frame already matches
        // the launch screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(LaunchScreen.initialBackground(this)));
        root = new FrameLayout(this);
        surface = new AppSurfaceDrawable(this, dark);
        root.setBackground(surface);
        web = new WebView(this);
        // A transparent WebView lets the AppSurfaceDrawable on root show behind the page.
        web.setBackgroundColor(0);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebViewClient(new WebViewClient() {
            // A reload also passes through here, so intents queue again until that load finishes.
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) { pageReady = false; launch.pageLoading(); }
            // Flushes the queued intents in arrival order, then empties the queue so none is sent
            // twice.
            @Override public void onPageFinished(WebView view, String url) { pageReady = true; launch.pageReady(); for (String i : intents) send("onNativeIntent", i); intents.clear(); }
            // The page stays on the bundled assets; everything else is refused.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !request.getUrl().toString().startsWith("file:///android_asset/"); }
        });
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        // launch is used by the client's callbacks, so it must exist before loadUrl below starts
        // the first load. Its second callback reloads the page.
        launch = new LaunchScreen(this, root, () -> {}, () -> web.reload());
        setContentView(root);
        viewport();
        qibla = new QiblaController(this, web);
        location = new AutomaticLocation(this, () -> runOnUiThread(() -> send("onNativeLocation", location.status().toString())));
        updates = new AppUpdateController(this, json -> send("onNativeUpdate", json));
        cloud = new CloudSyncController(this, web);
        challenge = new ChallengeClient(this, web);
        wake = new WakeClient(this, this::send);
        wake.register();
        launch.pageLoading();
        web.loadUrl(PAGE);
        // The first load is still running at this point, so the launch intent is queued rather
        // than sent.
        handle(getIntent());
        // Scheduling and notification setup run off the UI thread, in this order, on the io
        // executor.
        io.execute(() -> {
            PrayerScheduler.schedule(this);
            AppUpdateNotifications.schedule(this, true);
            DailyReminderScheduler.initializeConsent(this);
            DailyReminderScheduler.enter(this, System.currentTimeMillis());
            AppIdentity.normalizeNotifications(this);
        });
    }

    /**
     * setIntent keeps getIntent in step with the newest intent.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    /** Hands an intent's action and known extras to the page, or keeps it until the page is ready. */
    void handle(Intent intent) {
        if (intent == null) return;
        try {
            JSONObject o = new JSONObject();
            String action = intent.getAction();
            // Only actions in the app's own namespace are passed on. For example, a widget tap
            // gives {"action":"com.brivevo.app.OPEN_WIDGET.5","openPrayer":true}.
            if (action != null && action.startsWith("com.brivevo.app.")) o.put("action", action);
            Bundle extras = intent.getExtras();
            for (String key : EXTRAS) if (extras != null && extras.get(key) != null) o.put(key, extras.get(key));
            // An intent with no matching action or extras sends nothing.
            if (o.length() == 0) return;
            if (pageReady) send("onNativeIntent", o.toString()); else intents.add(o.toString());
        } catch (Exception ignored) {}
    }

    /**
     * After destroy the WebView is gone, so calls are dropped.
     */
    void send(String callback, String json) {
        if (isDestroyed()) return;
        // The guard makes a callback the page has not defined a no-op. json is inserted as a
        // JavaScript literal, so it must be valid JSON or "null".
        web.evaluateJavascript("window." + callback + "&&window." + callback + "(" + json + ")", null);
    }

    private void viewport() {
        // The cutout mode can only be set from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = ReaderViewportPolicy.cutoutMode(readerFullScreen, Build.VERSION.SDK_INT);
            getWindow().setAttributes(p);
        }
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Before API 30 the legacy system-window insets are used, and the keyboard is taken as
            // 0.
            int top = insets.getSystemWindowInsetTop(), bottom = insets.getSystemWindowInsetBottom(), ime = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 the top inset also covers the display cutout, and the keyboard inset
                // is read separately.
                top = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top;
                bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
            }
            web.setPadding(0, ReaderViewportPolicy.top(readerFullScreen, top), 0, ReaderViewportPolicy.bottom(readerFullScreen, bottom, ime));
            // The insets are returned unconsumed, so the views below still see them.
            return insets;
        });
        // Asks for a fresh inset pass so the padding is recomputed, which matters when viewport
        // runs again after a full-screen toggle.
        root.requestApplyInsets();
    }

    private void keepScreen() {
        if (AppForegroundPolicy.keepScreenOn(prayerPageOpen, recitationListening, foreground)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // Whether to reload is decided from how long the app was in the background. backgroundedAt
        // is then cleared so a later resume does not see a stale time.
        if (AppForegroundPolicy.reloadAfterBackground(backgroundedAt, System.currentTimeMillis())) web.reload();
        backgroundedAt = 0;
        launch.resume();
        qibla.resume();
        // Location restarts only if the page had asked for it, because onPause always stops it.
        if (locating) location.start();
        updates.resume();
        keepScreen();
    }

    @Override protected void onPause() {
        foreground = false;
        backgroundedAt = System.currentTimeMillis();
        launch.pause();
        qibla.pause();
        location.stop();
        keepScreen();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Counts a rotation or other configuration change separately from a real exit.
        if (isChangingConfigurations()) AppSupportEntryCounter.configurationChange();
        launch.destroy();
        qibla.stop();
        location.stop();
        updates.destroy();
        cloud.destroy();
        challenge.destroy();
        wake.close();
        // Bumping the generation makes any queued or running recitation download stop.
        recitationCancels.incrementAndGet();
        // Interrupts the running io task and drops the queued ones.
        io.shutdownNow();
        // The WebView is destroyed after the controllers that hold it, just before
        // super.onDestroy.
        web.destroy();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // A volume key is consumed only when it stopped adhan playback; otherwise it changes
        // volume as usual.
        if ((code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN) && AdhanPlaybackService.stopFromVolumeKey()) return true;
        return super.onKeyDown(code, event);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Runs whatever the user chose, restarting location if the page still wants it and always
        // reporting the resulting status.
        if (locating) location.start();
        send("onNativeLocation", location.status().toString());
    }

    private static String error(Exception e) {
        // Falls back to toString when the exception has no message, and to "{}" if building the
        // JSON fails.
        try { return new JSONObject().put("error", e.getMessage() != null ? e.getMessage() : e.toString()).toString(); } catch (Exception ignored) { return "{}"; }
    }

    /** One thin method per operation the page offers; each returns JSON, or {"error":…}. */
    final class Bridge {
        // Prayer times, settings, alarms and the online source.
        @JavascriptInterface public String prayerSettings() { return PrayerSettings.load(MainActivity.this).json.toString(); }
        /**
         * Bridge methods are called on a WebView background thread, which is why calls that touch
         * views or activity fields are wrapped in runOnUiThread.
         */
        @JavascriptInterface public String prayerSnapshot() {
            try { return PrayerCalculator.snapshot(PrayerSettings.load(MainActivity.this), System.currentTimeMillis()).toString(); } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String prayerSave(String raw) {
            // Saves, reschedules, then returns a fresh snapshot; a parse failure returns the error
            // before anything is saved.
            try { new PrayerSettings(new JSONObject(raw)).save(MainActivity.this); PrayerScheduler.schedule(MainActivity.this); return prayerSnapshot(); } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String prayerStatus() {
            try { return PrayerScheduler.status(MainActivity.this).toString(); } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String prayerPreview(String key, String kind) {
            try { PrayerScheduler.notifyEvent(MainActivity.this, PrayerSettings.load(MainActivity.this), key, kind, System.currentTimeMillis(), true); return "{\"ok\":true}"; } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String prayerMute(String raw) { return PrayerMute.save(MainActivity.this, raw); }
        @JavascriptInterface public String adhanOnSilent(boolean enabled) {
            // commit writes synchronously, so the rescheduling that follows reads the new value.
            getSharedPreferences("prayer_audio", MODE_PRIVATE).edit().putBoolean("onSilent", enabled).commit();
            PrayerScheduler.schedule(MainActivity.this);
            return prayerStatus();
        }
        @JavascriptInterface public void prayerRefresh() {
            // The refresh callback is posted to the UI thread before the new snapshot is sent to
            // the page.
            PrayerRemoteSource.refresh(MainActivity.this, PrayerSettings.load(MainActivity.this), () -> runOnUiThread(() -> send("onNativePrayer", prayerSnapshot())));
        }
        @JavascriptInterface public void prayerPage(boolean open) { runOnUiThread(() -> { prayerPageOpen = open; keepScreen(); }); }

        // Daily reminders.
        @JavascriptInterface public boolean remindersConsent(boolean consent) { return DailyReminderScheduler.setConsent(MainActivity.this, consent); }
        @JavascriptInterface public boolean fridayVisit() { return DailyReminderScheduler.consumeFriday(MainActivity.this); }
        @JavascriptInterface public String remindersContent() {
            try { return DailyReminderScheduler.content(MainActivity.this).toString(); } catch (Exception e) { return error(e); }
        }

        // Khatma plan.
        @JavascriptInterface public String khatmaSave(String raw) {
            try { return KhatmaScheduler.save(MainActivity.this, raw).toString(); } catch (Exception e) { return error(e); }
        }
        /**
         * The literal "null" reaches the page as JavaScript null when there is no plan.
         */
        @JavascriptInterface public String khatmaLoad() { JSONObject plan = KhatmaScheduler.load(MainActivity.this); return plan == null ? "null" : plan.toString(); }
        @JavascriptInterface public void khatmaClear() { KhatmaScheduler.clear(MainActivity.this); }
        @JavascriptInterface public String khatmaStatus() {
            try { return KhatmaScheduler.status(MainActivity.this).toString(); } catch (Exception e) { return error(e); }
        }

        // Fajr companion.
        @JavascriptInterface public String fajrSave(String raw) {
            try { FajrCompanion.save(MainActivity.this, raw); return fajrStatus(); } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String fajrLoad() { JSONObject lists = FajrCompanion.load(MainActivity.this); return lists == null ? "null" : lists.toString(); }
        @JavascriptInterface public String fajrStatus() {
            try { return FajrCompanion.status(MainActivity.this).toString(); } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public String fajrLaunch() { return JSONObject.quote(FajrCompanion.consumeLaunch(MainActivity.this)); }

        // Wake calls; results come back through the WakeClient frames.
        @JavascriptInterface public String wakeStatus() { return wake.status(); }
        /**
         * Wake calls run on the UI thread. Their results come back as frames from WakeClient, not
         * as return values.
         */
        @JavascriptInterface public void wakeInvite() { runOnUiThread(() -> wake.createInvite()); }
        @JavascriptInterface public void wakeAccept(String code) { runOnUiThread(() -> wake.acceptInvite(code)); }
        @JavascriptInterface public void wakePeers() { runOnUiThread(() -> wake.peers()); }
        @JavascriptInterface public void wakeRing(String peer, String token) { runOnUiThread(() -> wake.ring(peer, token)); }
        @JavascriptInterface public void wakeCancel(String callId) { runOnUiThread(() -> wake.cancel(callId)); }
        @JavascriptInterface public void wakeRemove(String peer) { runOnUiThread(() -> wake.removePeer(peer)); }

        // App update; state comes back through window.onNativeUpdate.
        @JavascriptInterface public void updateCheck() { updates.check(true); }
        @JavascriptInterface public void updateDownload() { updates.download(); }
        @JavascriptInterface public void updateCancel() { updates.cancel(); }
        /**
         * Only install is moved to the UI thread; check, download and cancel are called directly
         * from the bridge thread.
         */
        @JavascriptInterface public void updateInstall() { runOnUiThread(() -> updates.install()); }
        @JavascriptInterface public String updateState() { return updates.snapshot(); }

        // Account and cloud sync; state comes back through window.onNativeCloud.
        @JavascriptInterface public void cloudSignIn() { cloud.signIn(); }
        @JavascriptInterface public void cloudSignInApple() { cloud.signInApple(); }
        @JavascriptInterface public void cloudPush(String payload, long baseRevision) { cloud.push(payload, baseRevision); }
        @JavascriptInterface public void cloudResolve(boolean keepLocal) { cloud.resolve(keepLocal); }
        @JavascriptInterface public void cloudRetry() { cloud.retry(); }
        @JavascriptInterface public void cloudSignOut() { cloud.signOut(); }
        @JavascriptInterface public void cloudDelete() { cloud.deleteAccount(); }
        @JavascriptInterface public void cloudAcknowledgeDeletion() { cloud.acknowledgeDeletion(); }
        @JavascriptInterface public String cloudSnapshot() { return cloud.snapshot(); }

        // Challenge rooms; answers come back through window.onChallengeResponse.
        @JavascriptInterface public void challenge(String id, String method, String path, String body) { challenge.request(id, method, path, body); }

        // Qibla compass; headings come back through window.onNativeQibla.
        @JavascriptInterface public void qiblaStart(double latitude, double longitude) { runOnUiThread(() -> qibla.start(latitude, longitude)); }
        @JavascriptInterface public void qiblaStop() { runOnUiThread(() -> qibla.stop()); }

        // Automatic location; changes come back through window.onNativeLocation.
        @JavascriptInterface public void locationStart() {
            runOnUiThread(() -> {
                // locating is set before the permission prompt, so onRequestPermissionsResult can
                // start location once the user answers.
                locating = true;
                if (AutomaticLocation.permission(MainActivity.this)) location.start();
                else requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            });
        }
        /**
         * Clearing locating keeps onResume and the permission callback from restarting location.
         */
        @JavascriptInterface public void locationStop() { runOnUiThread(() -> { locating = false; location.stop(); }); }
        @JavascriptInterface public void locationPrecise(boolean enabled) { runOnUiThread(() -> location.setPrecise(enabled)); }
        @JavascriptInterface public String locationStatus() { return location.status().toString(); }

        // Home weather; the forecast comes back through window.onNativeWeather.
        @JavascriptInterface public void weather(double latitude, double longitude, String key) {
            io.execute(() -> {
                String out;
                try { out = HomeWeather.load(latitude, longitude, key).toString(); } catch (Exception e) { out = error(e); }
                // out is assigned in both branches, so it is copied into a final variable for the
                // UI-thread lambda.
                String json = out;
                runOnUiThread(() -> send("onNativeWeather", json));
            });
        }

        // Books.
        @JavascriptInterface public String books() { return BookStore.all(MainActivity.this).toString(); }
        @JavascriptInterface public void bookOpen(String book) { startActivity(new Intent(MainActivity.this, BookReaderActivity.class).putExtra("book", book)); }
        @JavascriptInterface public void bookDelete(String id) { BookStore.delete(MainActivity.this, id); }

        // Charity browser.
        @JavascriptInterface public void charity(String route) {
            // Passes the stored dark flag so the charity screen opens in the same theme.
            startActivity(new Intent(MainActivity.this, CharityBrowserActivity.class).putExtra("route", route)
                    .putExtra("dark", getSharedPreferences("launch-style", MODE_PRIVATE).getBoolean("dark", false)));
        }

        // Widgets: the gallery, and the reading position the page widget shows.
        @JavascriptInterface public void widgetGallery() { startActivity(new Intent(MainActivity.this, WidgetSettingsActivity.class)); }
        @JavascriptInterface public void reading(String json) {
            // commit stores the position before the refresh, so the page widget renders the new
            // one.
            getSharedPreferences("widgets", MODE_PRIVATE).edit().putString("reading", json).commit();
            BrivevoWidget.refresh(MainActivity.this);
        }

        // Recitation: one verse from the publisher archive, and the play order.
        @JavascriptInterface public void recitationDownload(String manifest, String key) {
            // The generation is captured on the bridge thread, before the task is queued. A cancel
            // that comes while the task is still waiting therefore also stops it.
            int cancels = recitationCancels.get();
            io.execute(() -> {
                String out;
                try {
                    // Every character outside A–Z, a–z, 0–9, underscore and hyphen becomes an
                    // underscore, so "2:255" is stored as "2_255.mp3" under files/recitation.
                    File target = new File(new File(getFilesDir(), "recitation"), key.replaceAll("[^A-Za-z0-9_-]", "_") + ".mp3");
                    PublisherVerseArchive.download(new JSONObject(manifest), key, target, () -> recitationCancels.get() != cancels, connection -> {});
                    out = new JSONObject().put("key", key).put("file", target.getAbsolutePath()).toString();
                } catch (Exception e) { out = error(e); }
                String json = out;
                runOnUiThread(() -> send("onNativeRecitation", json));
            });
        }
        @JavascriptInterface public void recitationCancel() { recitationCancels.incrementAndGet(); }
        @JavascriptInterface public String recitationNext(String mode, int chapter, int verse, String counts) {
            try {
                JSONArray a = new JSONArray(counts); int[] c = new int[a.length()];
                for (int i = 0; i < c.length; i++) c[i] = a.getInt(i);
                int[] next = RecitationSequence.next(RecitationSequence.mode(mode), chapter, verse, c, new java.util.Random());
                // Returns the two numbers RecitationSequence.next gives as a two-element array, or
                // "null" when it returns nothing.
                return next == null ? "null" : new JSONArray().put(next[0]).put(next[1]).toString();
            } catch (Exception e) { return error(e); }
        }
        @JavascriptInterface public void recitationListening(boolean listening) { runOnUiThread(() -> { recitationListening = listening; keepScreen(); }); }

        // UI language, theme and the reader's full-screen mode.
        @JavascriptInterface public void language(String lang) {
            // The language is stored first and the widgets refreshed second, so any widget set to
            // "app" picks up the new language.
            getSharedPreferences("launch-style", MODE_PRIVATE).edit().putString("language", lang).commit();
            BrivevoWidget.refresh(MainActivity.this);
        }
        @JavascriptInterface public void theme(boolean dark) { runOnUiThread(() -> { launch.setTheme(dark); surface.setDark(dark); }); }
        /**
         * Reapplies the cutout mode and recomputes the padding for the new mode.
         */
        @JavascriptInterface public void readerFullScreen(boolean value) { runOnUiThread(() -> { readerFullScreen = value; viewport(); }); }
    }
}
