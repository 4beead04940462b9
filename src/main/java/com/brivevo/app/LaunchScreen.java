/*
 * Shows a full-screen launch curtain over a parent layout until the app page reports ready and a
 * minimum display time has passed, with a local web page inside that renders the animated
 * presentation. The host drives it through show, pageLoading, pageReady, resume, pause and
 * destroy, and the curtain only animates or ticks while resumed. A main-thread tick loop adds up
 * visible time across pauses, reports progress to the page, fades the curtain out and then runs
 * the dismissed callback. The web page signals it has drawn through a JavaScript bridge, and a
 * timeout swaps the presentation for a retry button.
 */
package com.brivevo.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LaunchScreen {
    public static final int BACKGROUND = 0xfff5f3ed;
    /**
     * Minimum time in milliseconds the curtain stays up, counted only while resumed.
     */
    public static final long DURATION = 5000;

    private final FrameLayout parent;
    private final FrameLayout curtain;
    private final ImageView logo;
    private final TextView name;
    private final TextView message;
    private final Button retry;
    private final Runnable dismissed;
    /**
     * Runs the tick loop and every callback that touches views on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView presentation;
    private String language;
    private AnimatorSet pulse;
    /**
     * Volatile because isShowing may be read from outside the main thread.
     */
    private volatile boolean showing;
    private boolean ready, resumed, finishing, destroyed, presentationReady, dark;
    /**
     * started marks the start of the current resumed stretch; elapsed holds time from earlier
     * stretches that pause has banked.
     */
    private long started, elapsed;

    // Reports progress, fades out once the minimum time has passed and the page is ready, and offers a retry after a timeout.
    private final Runnable tick = new Runnable() {
        public void run() {
            // Each early return ends the loop; show and resume post it again.
            if (!showing || !resumed || finishing) return;
            // Example: 3000 ms banked before a pause plus 2500 ms since resume gives total 5500,
            // which already meets DURATION.
            long total = elapsed + SystemClock.elapsedRealtime() - started;
            if (presentationReady) presentation.evaluateJavascript("launchProgress(" + total + "," + ready + ")", null);
            // Dismissal needs all three conditions, so a fast page still waits the full DURATION
            // and a slow presentation holds the curtain even after the page is ready.
            if (total >= DURATION && ready && presentationReady) {
                finishing = true;
                stopPulse();
                // The end action checks resumed, and pause cancels the fade, so the curtain is not
                // hidden and dismissed does not run while paused.
                curtain.animate().alpha(0f).setDuration(500).withEndAction(() -> { if (resumed) { showing = false; finishing = false; curtain.setVisibility(View.GONE); dismissed.run(); } }).start();
                return;
            }
            // After 30 seconds without pageReady, the presentation is hidden and the retry button
            // is offered; the loop keeps running so a late pageReady can still dismiss.
            if (total >= 30000 && !ready) {
                presentation.setVisibility(View.GONE);
                message.setText(UiLocale.text(parent.getContext(), "تعذر تجهيز الواجهة، أعد المحاولة"));
                retry.setVisibility(View.VISIBLE);
            }
            // Polls about every 80 ms, which also sets how often the page gets progress.
            handler.postDelayed(this, 80);
        }
    };

    @SuppressWarnings("SetJavaScriptEnabled")
    public LaunchScreen(Context context, FrameLayout parent, Runnable dismissed, Runnable reload) {
        this.parent = parent;
        // Reads the theme that setTheme last saved so the first frame matches initialBackground.
        dark = context.getSharedPreferences("launch-style", Context.MODE_PRIVATE).getBoolean("dark", false);
        this.dismissed = dismissed;
        curtain = new FrameLayout(context);
        if (Build.VERSION.SDK_INT >= 29) curtain.setForceDarkAllowed(false);
        curtain.setBackgroundColor(background());
        // Being clickable and focusable stops touches and focus from reaching the views
        // underneath.
        curtain.setClickable(true);
        curtain.setFocusableInTouchMode(true);
        curtain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        curtain.setContentDescription(UiLocale.text(parent.getContext(), "جارٍ فتح مصحفي"));
        curtain.setVisibility(View.GONE);
        logo = new ImageView(context);
        logo.setImageResource(R.drawable.launch_symbol);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        curtain.addView(logo, new FrameLayout.LayoutParams(dp(context, 132), dp(context, 132), Gravity.CENTER));
        LinearLayout text = new LinearLayout(context);
        text.setGravity(Gravity.CENTER);
        text.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        text.setTranslationY(dp(context, 130));
        curtain.addView(text, textParams);
        name = new TextView(context);
        name.setText(UiLocale.text(parent.getContext(), "جارٍ تجهيز مصحفك"));
        name.setTextSize(25);
        name.setTextColor(dark ? 0xfff4efe6 : 0xff213c31);
        name.setGravity(Gravity.CENTER);
        text.addView(name);
        message = new TextView(context);
        message.setText(UiLocale.text(parent.getContext(), "نهيّئ لك البداية"));
        message.setTextSize(14);
        message.setTextColor(dark ? 0xffb8b1a6 : 0xff7e897e);
        message.setPadding(0, dp(context, 12), 0, 0);
        message.setGravity(Gravity.CENTER);
        text.addView(message);
        retry = new Button(context);
        retry.setText(UiLocale.text(parent.getContext(), "إعادة المحاولة"));
        retry.setVisibility(View.GONE);
        retry.setTextColor(dark ? 0xffe6cf9a : 0xff213c31);
        retry.setBackgroundTintList(ColorStateList.valueOf(dark ? 0xff1b1b20 : BACKGROUND));
        // Retry restarts the curtain state and timer before asking the host to reload.
        retry.setOnClickListener(v -> { show(); reload.run(); });
        text.addView(retry);
        curtain.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Both sizes follow the curtain height on short screens. Example: height 300 px at
            // density 2 gives min(260, 96) = 96 px offset and a logo of min(264, 198) = 198 px.
            text.setTranslationY(Math.min(dp(context, 130), (bottom - top) * 0.32f));
            int logoSize = Math.min(dp(context, 132), Math.round((bottom - top) * 0.66f));
            ViewGroup.LayoutParams params = logo.getLayoutParams();
            // The width check stops setLayoutParams from requesting layout again when nothing
            // changed, which would rerun this listener.
            if (logoSize > 0 && params.width != logoSize) {
                params.width = logoSize;
                params.height = logoSize;
                logo.setLayoutParams(params);
            }
        });
        presentation = new WebView(context);
        presentation.setBackgroundColor(background());
        presentation.setVisibility(View.INVISIBLE);
        presentation.addJavascriptInterface(new Object() {
            @JavascriptInterface public void ready() {
                // Bridge methods are not called on the main thread, so the work is posted to the
                // handler.
                handler.post(() -> {
                    if (destroyed) return;
                    // Waits until the page content is actually drawn before showing the WebView,
                    // so no blank frame appears over the logo.
                    presentation.postVisualStateCallback(1, new WebView.VisualStateCallback() {
                        public void onComplete(long requestId) {
                            if (destroyed) return;
                            presentationReady = true;
                            presentation.setVisibility(View.VISIBLE);
                        }
                    });
                });
            }
        }, "LaunchFrame");
        presentation.getSettings().setJavaScriptEnabled(true);
        presentation.getSettings().setAllowContentAccess(false);
        presentation.getSettings().setAllowFileAccess(false);
        presentation.getSettings().setAllowFileAccessFromFileURLs(false);
        presentation.getSettings().setAllowUniversalAccessFromFileURLs(false);
        presentation.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        presentation.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Applies the theme, then waits for web fonts and two animation frames before
                // calling the bridge so the first visible frame is fully styled.
                presentation.evaluateJavascript("launchTheme(" + dark + ");document.fonts.ready.then(function(){requestAnimationFrame(function(){requestAnimationFrame(function(){LaunchFrame.ready()})})})", null);
            }
            // Returning true blocks every navigation away from the bundled page.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        curtain.addView(presentation, new FrameLayout.LayoutParams(-1, -1));
        loadPresentation();
        parent.addView(curtain, new FrameLayout.LayoutParams(-1, -1));
    }

    private int dp(Context context, int value) {
        // Example: 132 dp at density 2.625 is 346.5, rounded to 347 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Static so the host can colour its window before constructing the curtain.
     */
    public static int initialBackground(Context context) {
        return context.getSharedPreferences("launch-style", Context.MODE_PRIVATE).getBoolean("dark", false) ? 0xff101013 : BACKGROUND;
    }

    public int background() { return dark ? 0xff101013 : BACKGROUND; }

    public void setTheme(boolean value) {
        dark = value;
        name.setTextColor(dark ? 0xfff4efe6 : 0xff213c31);
        message.setTextColor(dark ? 0xffb8b1a6 : 0xff7e897e);
        retry.setTextColor(dark ? 0xffe6cf9a : 0xff213c31);
        retry.setBackgroundTintList(ColorStateList.valueOf(dark ? 0xff1b1b20 : BACKGROUND));
        // Saves the choice so initialBackground and the next construction start with it.
        parent.getContext().getSharedPreferences("launch-style", Context.MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
        curtain.setBackgroundColor(background());
        presentation.setBackgroundColor(background());
        // The typeof guard avoids a script error if the page has not defined launchTheme yet.
        presentation.evaluateJavascript("typeof launchTheme===\"function\"&&launchTheme(" + dark + ")", null);
    }

    public boolean isShowing() { return showing; }

    /**
     * Clears presentationReady because the new page must call the bridge again before it is shown.
     */
    private void loadPresentation() {
        language = UiLocale.language(parent.getContext());
        presentationReady = false;
        presentation.setVisibility(View.INVISIBLE);
        presentation.loadUrl("file:///android_asset/startup-loading.html?lang=" + language + "&dark=" + (dark ? "1" : "0"));
    }

    public void show() {
        // Reloads the page only when the UI language changed since the last load.
        if (!UiLocale.language(parent.getContext()).equals(language)) loadPresentation();
        name.setText(UiLocale.text(parent.getContext(), "جارٍ تجهيز مصحفك"));
        retry.setText(UiLocale.text(parent.getContext(), "إعادة المحاولة"));
        curtain.setContentDescription(UiLocale.text(parent.getContext(), "جارٍ فتح مصحفي"));
        // Clears any pending tick and leftover fade so only one tick loop runs and an old fade
        // cannot hide the curtain.
        handler.removeCallbacksAndMessages(null);
        curtain.animate().cancel();
        finishing = false;
        showing = true;
        elapsed = 0;
        started = SystemClock.elapsedRealtime();
        // A page that is already loaded stays visible across repeated shows.
        presentation.setVisibility(presentationReady ? View.VISIBLE : View.INVISIBLE);
        curtain.setAlpha(1f);
        curtain.setVisibility(View.VISIBLE);
        curtain.bringToFront();
        curtain.requestFocus();
        message.setText(UiLocale.text(parent.getContext(), "نهيّئ لك البداية"));
        retry.setVisibility(View.GONE);
        // When paused, the pulse and tick start later from resume.
        if (resumed) {
            animateLogo();
            handler.post(tick);
        }
    }

    public void pageLoading() {
        // Marks the page as not ready so a curtain that is already up cannot dismiss until
        // pageReady.
        ready = false;
        if (!showing) show();
    }

    public void pageReady() {
        ready = true;
        // Posts a tick so dismissal is checked at once rather than waiting for the next poll.
        if (showing && resumed) handler.post(tick);
    }

    public void resume() {
        if (resumed) return;
        presentation.onResume();
        resumed = true;
        // Starts a new stretch; earlier time is already in elapsed.
        started = SystemClock.elapsedRealtime();
        if (showing) {
            animateLogo();
            handler.post(tick);
        }
    }

    public void pause() {
        if (!resumed) return;
        presentation.onPause();
        // Banks this stretch so paused time never counts toward DURATION.
        if (showing) elapsed += SystemClock.elapsedRealtime() - started;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        // A fade that was under way is undone so the curtain is fully opaque again and the tick
        // after resume can start it afresh.
        if (finishing) {
            curtain.animate().cancel();
            curtain.setAlpha(1f);
            finishing = false;
        }
        stopPulse();
    }

    private void animateLogo() {
        stopPulse();
        // Skips the pulse when the system has turned animations off, leaving the logo at rest.
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) return;
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.97f, 1.03f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.97f, 1.03f);
        ObjectAnimator logoOpacity = ObjectAnimator.ofFloat(logo, View.ALPHA, 0.78f, 1f);
        for (ObjectAnimator animator : new ObjectAnimator[] { logoScaleX, logoScaleY, logoOpacity }) {
            animator.setDuration(1800);
            // Reverse mode with infinite repeats makes the logo swing between the two values every
            // 1800 ms until stopPulse.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        pulse = new AnimatorSet();
        pulse.playTogether(logoScaleX, logoScaleY, logoOpacity);
        pulse.start();
    }

    private void stopPulse() {
        if (pulse != null) {
            pulse.cancel();
            pulse = null;
        }
        // Resets the logo to its resting scale and opacity because cancelling leaves it on
        // whatever frame it had reached.
        logo.setAlpha(1f);
        logo.setScaleX(1f);
        logo.setScaleY(1f);
    }

    public void destroy() {
        // Set first so bridge and visual-state callbacks that are still queued return without
        // touching the destroyed WebView.
        destroyed = true;
        resumed = false;
        handler.removeCallbacksAndMessages(null);
        curtain.animate().cancel();
        stopPulse();
        presentation.destroy();
        parent.removeView(curtain);
        showing = false;
    }
}
