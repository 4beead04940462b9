/*
 * Runs Sign in with Apple inside a full-screen in-app WebView dialog and hands the resulting ID
 * token back through Callback. start builds the authorize URL from a random state and the SHA-256
 * hex of a random raw nonce, then lays out a close button, a title, the WebView and a loading
 * spinner. The WebViewClient checks every navigation against returnUrl, and the first URL starting
 * with it is parsed, validated against state and reported. A one-element finished flag is shared
 * by that redirect handling and the dialog's cancel listener, so at most one callback fires per
 * start call.
 */
package com.brivevo.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

final class AppleWebSignIn {
    /**
     * Sent as client_id in the authorize request.
     */
    private static final String SERVICES_ID = "YOUR_APPLE_SERVICES_ID";

    private AppleWebSignIn() {
    }

    /**
     * At most one of these methods is called per start call; onToken receives the token together
     * with the unhashed nonce whose hash was sent to the authorize page.
     */
    interface Callback {
        void onToken(String idToken, String rawNonce);

        void onCancel();

        void onError(String message);
    }

    static String returnUrl(Activity activity) {
        int id = activity.getResources().getIdentifier("project_id", "string", activity.getPackageName());
        String projectId = id == 0 ? "YOUR_FIREBASE_PROJECT_ID" : activity.getString(id);
        return "https://" + projectId + ".firebaseapp.com/__/auth/handler";
    }

    /**
     * Each character is drawn independently from charset with SecureRandom, so a length of 0
     * yields an empty string.
     */
    static String random(int length) {
        String charset = "0123456789ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvwxyz-._";
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) {
            value.append(charset.charAt(random.nextInt(charset.length())));
        }
        return value.toString();
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest, two characters per byte and 64 in total; if
     * the digest cannot be computed, the input is returned unchanged.
     */
    static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : digest) {
                // %02x on a signed byte still gives two hex digits, for example byte -1 becomes
                // ff.
                out.append(String.format("%02x", item));
            }
            return out.toString();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Creates views and a WebView, so it has to run on the UI thread.
     */
    static void start(Activity activity, Callback callback) {
        // Only the hash of rawNonce goes into the URL; the raw value is kept for onToken, and
        // state is compared when the redirect returns.
        String rawNonce = random(32);
        String state = random(24);
        String returnUrl = returnUrl(activity);
        String authUrl = Uri
                .parse("https://appleid.apple.com/auth/authorize")
                .buildUpon()
                .appendQueryParameter("client_id", SERVICES_ID)
                .appendQueryParameter("redirect_uri", returnUrl)
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "fragment")
                .appendQueryParameter("nonce", sha256(rawNonce))
                .appendQueryParameter("state", state)
                .appendQueryParameter("locale", UiLocale.language(activity).equals("ar") ? "ar_SA" : "en_US")
                .build()
                .toString();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A one-element array so that the anonymous client and the lambdas can both read and set
        // the same flag.
        final boolean[] finished = {false};
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setLayoutDirection(UiLocale.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setFitsSystemWindows(true);

        LinearLayout toolbar = new LinearLayout(activity);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(Math.round(8 * density), 0, Math.round(16 * density), 0);
        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextSize(20);
        close.setTextColor(Color.BLACK);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(UiLocale.text(activity, "إغلاق"));
        toolbar.addView(close, new LinearLayout.LayoutParams(Math.round(48 * density), Math.round(52 * density)));
        TextView label = new TextView(activity);
        label.setText(UiLocale.text(activity, "تسجيل الدخول باستخدام Apple"));
        label.setTextSize(16);
        label.setTextColor(Color.BLACK);
        // If the font asset cannot be loaded, the label keeps its default typeface.
        try {
            label.setTypeface(Typeface.createFromAsset(activity.getAssets(), "ui-arabic.ttf"), Typeface.BOLD);
        } catch (Exception ignored) {
        }
        toolbar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(52 * density)));

        FrameLayout holder = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        ProgressBar progress = new ProgressBar(activity);
        holder.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams loading = new FrameLayout.LayoutParams(
                Math.round(40 * density), Math.round(40 * density), Gravity.CENTER);
        holder.addView(progress, loading);
        root.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        webView.setWebViewClient(new WebViewClient() {
            boolean handle(String candidate) {
                // URLs that do not start with returnUrl return false, so the WebView loads them
                // normally.
                if (candidate == null || !candidate.startsWith(returnUrl)) {
                    return false;
                }
                // The same redirect can reach handle from both shouldOverrideUrlLoading and
                // onPageStarted; later hits are swallowed without a second callback.
                if (finished[0]) {
                    return true;
                }
                finished[0] = true;
                webView.stopLoading();
                Uri received = Uri.parse(candidate);
                String fragment = received.getEncodedFragment();
                Uri values = Uri.parse("https://x/?" + (fragment == null ? "" : fragment)
                        + (received.getEncodedQuery() != null ? "&" + received.getEncodedQuery() : ""));
                String idToken = values.getQueryParameter("id_token");
                String receivedState = values.getQueryParameter("state");
                String error = values.getQueryParameter("error");
                // Dismissing fires the dismiss listener, which destroys the WebView, but not the
                // cancel listener; finished is already true anyway.
                dialog.dismiss();
                // A user cancellation maps to onCancel, any other error code is passed on raw, and
                // a missing token or a state mismatch becomes invalid_response.
                if ("user_cancelled_authorize".equals(error)) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onError(error);
                } else if (idToken == null || !state.equals(receivedState)) {
                    callback.onError("invalid_response");
                } else {
                    callback.onToken(idToken, rawNonce);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handle(request.getUrl().toString());
            }

            // The String overload, which WebView calls on API levels before 24.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handle(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Checking here as well catches a load of the return URL that did not pass through
                // shouldOverrideUrlLoading; any other page shows the spinner until onPageFinished.
                if (!handle(url)) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        // The close button, like the back key, cancels the dialog, and the cancel listener reports
        // onCancel unless a result was already delivered.
        close.setOnClickListener(item -> dialog.cancel());
        dialog.setOnCancelListener(item -> {
            if (!finished[0]) {
                finished[0] = true;
                callback.onCancel();
            }
        });
        // Every dismissal, whether from handle or from a cancel, destroys the WebView.
        dialog.setOnDismissListener(item -> webView.destroy());
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setStatusBarColor(Color.WHITE);
        }
        dialog.show();
        // The URL is loaded only after the dialog is shown and the client is attached, so the
        // first navigation is already checked.
        webView.loadUrl(authUrl);
    }
}
