/*
 * Shows one charity page, chosen by a route id looked up in a bundled JSON asset, in an in-app
 * WebView browser with a top bar, a progress bar and a status line. onCreate checks the route,
 * builds the views and loads the route URL into the first window. createWindow sets up each
 * WebView and pushes it onto the windows stack, whose last entry is the visible one. Popups from
 * pages become new stacked windows, and back walks page history, then pops windows, then finishes.
 * The disposed flag, set in onDestroy, stops late callbacks from touching the views.
 */
package com.brivevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.net.IDN;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONObject;

public final class CharityBrowserActivity extends Activity {
  /**
   * Stack of open WebViews; current() returns the last one. Its size caps popups at four and
   * decides whether back pops a window or finishes the activity.
   */
  private final ArrayList<WebView> windows = new ArrayList<>();
  private FrameLayout stage;
  private TextView origin;
  private TextView status;
  private ProgressBar progress;
  private OnBackInvokedCallback backCallback;
  /**
   * elapsedRealtime of the latest touch-down on any window, 0 until the first touch;
   * onCreateWindow reads it to allow popups shortly after a touch.
   */
  private long interactionAt;
  private boolean disposed;
  /**
   * bg, ink and accent are set in onCreate before any view is built, because button() and
   * createWindow() read them.
   */
  private int bg;
  private int ink;
  private int accent;

  /**
   * Returns null unless the id, the asset and the route's URL all pass; any exception (missing
   * asset, bad JSON, no "url") also gives null. The id pattern takes "food-bank" but rejects
   * "Food", "../x" or anything over 71 characters.
   */
  static JSONObject route(Context context, String id) {
    if (id == null || !id.matches("[a-z][a-z0-9-]{0,70}")) return null;
    try (InputStream source = context.getAssets().open("charity-directory.json")) {
      // The \A delimiter makes next() return the whole stream as one token; an empty asset throws
      // there and ends in null.
      try (Scanner scanner = new Scanner(source, "UTF-8").useDelimiter("\\A")) {
        JSONObject route = new JSONObject(scanner.next()).getJSONObject("routes").optJSONObject(id);
        if (route == null) return null;
        Uri url = Uri.parse(route.getString("url"));
        String host = url.getHost();
        // Only HTTPS pages on the two allowed hosts, and never their bare root.
        return https(url) && ("ehsan.sa".equals(host) || "waqfy.sa".equals(host)) && !"/".equals(url.getPath())
            ? route
            : null;
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  private static boolean https(Uri uri) {
    return uri != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private String text(String value) {
    return UiLocale.text(this, value);
  }

  /**
   * Rounds dp to pixels; at density 2.75, dp(8) is 22 and dp(3) is round(8.25) = 8.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private WebView current() {
    return windows.isEmpty() ? null : windows.get(windows.size() - 1);
  }

  @Override
  public void onCreate(Bundle state) {
    // The theme must be set before super.onCreate for the window to use it.
    setTheme(getIntent().getBooleanExtra("dark", false)
        ? R.style.BrivevoDarkSurfaceTheme
        : R.style.BrivevoBaseTheme);
    super.onCreate(state);
    // An unknown or invalid route finishes before any view exists; the return skips the rest of
    // setup.
    JSONObject route = route(this, getIntent().getStringExtra("route"));
    if (route == null) {
      finish();
      return;
    }

    boolean dark = getIntent().getBooleanExtra("dark", false);
    boolean english = !UiLocale.rtl(this);
    bg = Color.parseColor(dark ? "#101013" : "#f5f3ed");
    ink = Color.parseColor(dark ? "#f4efe6" : "#173f33");
    accent = dark ? 0xffe6cf9a : ink;
    getWindow().setStatusBarColor(bg);
    getWindow().setNavigationBarColor(bg);
    // Light mode asks for dark system-bar icons, with the navigation-bar flag only on API 26+.
    // Dark mode passes 0 and clears both flags.
    getWindow().getDecorView().setSystemUiVisibility(dark
        ? 0
        : (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(bg);
    root.setLayoutDirection(english ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);

    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(8), dp(6), dp(8), dp(6));
    Button back = button(english ? "←" : "→", "رجوع");
    back.setOnClickListener(v -> navigateBack());
    bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

    LinearLayout labels = new LinearLayout(this);
    labels.setOrientation(LinearLayout.VERTICAL);
    labels.setPadding(dp(8), 0, dp(8), 0);
    TextView title = new TextView(this);
    title.setText(text(route.optString("title")));
    title.setTextColor(ink);
    title.setTextSize(15);
    title.setMaxLines(1);
    title.setEllipsize(TextUtils.TruncateAt.END);
    labels.addView(title);
    origin = new TextView(this);
    origin.setTextColor(ink);
    origin.setAlpha(0.75f);
    origin.setTextSize(11);
    origin.setMaxLines(1);
    // The origin text is always an ASCII URL, so forced LTR with a middle ellipsis keeps both ends
    // readable in an RTL layout.
    origin.setTextDirection(View.TEXT_DIRECTION_LTR);
    origin.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    labels.addView(origin);
    bar.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    Button reload = button("↻", "إعادة المحاولة");
    reload.setOnClickListener(v -> {
      WebView view = current();
      if (view != null) view.reload();
    });
    bar.addView(reload, new LinearLayout.LayoutParams(dp(42), dp(48)));
    Button outside = button("↗", "فتح في المتصفح عند الحاجة");
    // Only an https URL of the visible window is handed to another app. A failed start, such as no
    // app able to open it, shows a status line.
    outside.setOnClickListener(v -> {
      WebView view = current();
      if (view == null) return;
      Uri url = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
      if (!https(url)) return;
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, url));
      } catch (Exception error) {
        showStatus("تعذر فتح المتصفح");
      }
    });
    bar.addView(outside, new LinearLayout.LayoutParams(dp(42), dp(48)));
    Button close = button("×", "إغلاق");
    close.setOnClickListener(v -> finish());
    bar.addView(close, new LinearLayout.LayoutParams(dp(42), dp(48)));
    root.addView(bar);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setProgressTintList(ColorStateList.valueOf(accent));
    root.addView(progress, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(3)));
    status = new TextView(this);
    status.setPadding(dp(14), dp(8), dp(14), dp(8));
    status.setTextColor(ink);
    status.setTextSize(12);
    status.setVisibility(View.GONE);
    root.addView(status);
    stage = new FrameLayout(this);
    // Height 0 with weight 1 gives the stage all the height left under the bar, progress and
    // status.
    root.addView(stage, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1f));
    setContentView(root);

    // createWindow uses stage, status, progress and origin, so it must run after they are built.
    WebView first = createWindow();
    first.loadUrl(route.optString("url"));
    // On API 33+ back goes through the dispatcher, and onBackPressed covers older versions. The
    // callback is kept so onDestroy can unregister it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback = this::navigateBack;
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          backCallback);
    }
  }

  /**
   * Zeroed minimum widths and padding let the single glyph fit the fixed 42–48 dp slots. The
   * description goes through UiLocale.text for accessibility.
   */
  private Button button(String label, String description) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(22);
    button.setTextColor(accent);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setPadding(0, 0, 0, 0);
    button.setContentDescription(text(description));
    return button;
  }

  /**
   * The status line stays visible until the current window's next onPageStarted hides it.
   */
  private void showStatus(String message) {
    if (disposed) return;
    status.setText(text(message));
    status.setVisibility(View.VISIBLE);
  }

  private void updateOrigin(WebView view, String url) {
    if (disposed || view != current()) return;
    String value = url == null ? "" : url;
    try {
      Uri uri = Uri.parse(value);
      if (https(uri)) origin.setText("https://" + IDN.toASCII(uri.getHost()));
      else origin.setText("");
    } catch (Exception ignored) {
      origin.setText("");
    }
  }

  /**
   * Called by onCreate for the first window and by onCreateWindow for popups; each call pushes the
   * new view onto the stack as the visible, focused window.
   */
  private WebView createWindow() {
    WebView view = new WebView(this);
    view.setBackgroundColor(bg);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    if (Build.VERSION.SDK_INT >= 33) {
      settings.setAlgorithmicDarkeningAllowed(getIntent().getBooleanExtra("dark", false));
    } else if (Build.VERSION.SDK_INT >= 29) {
      settings.setForceDark(getIntent().getBooleanExtra("dark", false)
          ? WebSettings.FORCE_DARK_ON
          : WebSettings.FORCE_DARK_OFF);
    }
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    // File and content URLs and mixed content are all refused, so only network pages load.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setGeolocationEnabled(false);
    // Multiple windows must be on for window.open and target=_blank to reach onCreateWindow.
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

    // Records the touch time and returns false so the WebView still gets the event.
    view.setOnTouchListener((v, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        interactionAt = SystemClock.elapsedRealtime();
      }
      return false;
    });
    view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
        showStatus("تحميل الملفات غير متاح هنا. يمكنك فتح الصفحة في المتصفح عند الحاجة."));
    view.setWebViewClient(new WebViewClient() {
      private boolean blocked(String url) {
        if (url == null) return true;
        if ("about:blank".equals(url) || https(Uri.parse(url))) return false;
        showStatus("هذه الخطوة تحتاج تطبيقًا أو متصفحًا خارجيًا. استخدم زر الفتح الخارجي إذا رغبت.");
        return true;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return blocked(request.getUrl().toString());
      }

      // Deprecated overload for older WebView versions, with the same rule.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return blocked(url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Callbacks from a hidden window or after destroy leave the views alone.
        if (view != current() || disposed) return;
        status.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        updateOrigin(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (view != current() || disposed) return;
        progress.setVisibility(View.GONE);
        updateOrigin(view, url);
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancels on any certificate error; the load never proceeds.
        handler.cancel();
        showStatus("توقف الاتصال بسبب مشكلة في شهادة الأمان. لم يتم تجاوز التحقق.");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures and failures in hidden windows show nothing.
        if (request.isForMainFrame() && view == current()) {
          showStatus("تعذر تحميل صفحة الجهة. تحقق من الاتصال ثم أعد المحاولة.");
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // A main-document status of 400 or more counts as a failed load.
        if (request.isForMainFrame() && response.getStatusCode() >= 400 && view == current()) {
          showStatus("تعذر تحميل صفحة الجهة. تحقق من الاتصال ثم أعد المحاولة.");
        }
      }

      @Override
      public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
        response.backToSafety(true);
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView webView, int value) {
        if (webView != current() || disposed) return;
        progress.setProgress(value);
        progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
        updateOrigin(webView, webView.getUrl());
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // Every page permission request is denied, and geolocation prompts are answered false
        // without being retained.
        request.deny();
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message resultMsg) {
        // Refuses when destroyed, when four windows are open, or when the request is not
        // user-initiated and no touch came within 15 s. A touch at 100000 ms allows a popup at
        // 112000 (12000 ≤ 15000) but not at 116000.
        if (disposed || windows.size() >= 4
            || !(user || (interactionAt != 0
                && SystemClock.elapsedRealtime() - interactionAt <= 15_000))) {
          return false;
        }
        WebView child = createWindow();
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        resultMsg.sendToTarget();
        return true;
      }

      @Override
      public void onCloseWindow(WebView window) {
        // A page may close only a window in the stack, and never the last one.
        if (windows.size() > 1 && windows.contains(window)) removeWindow(window);
      }
    });

    // The old top is hidden before the push, so one window is visible at a time.
    WebView old = current();
    if (old != null) old.setVisibility(View.GONE);
    windows.add(view);
    stage.addView(view, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    view.requestFocus();
    return view;
  }

  /**
   * Works for any window in the stack, not only the top. Clients are detached before destroy so no
   * more callbacks reach the activity, then the new top is shown and focused and the origin
   * refreshed.
   */
  private void removeWindow(WebView view) {
    windows.remove(view);
    stage.removeView(view);
    view.stopLoading();
    view.setWebChromeClient(null);
    view.setWebViewClient(new WebViewClient());
    view.destroy();
    WebView next = current();
    if (next != null) {
      next.setVisibility(View.VISIBLE);
      next.requestFocus();
      updateOrigin(next, next.getUrl());
    }
  }

  /**
   * Page history comes first, then popping a popup window, then finishing.
   */
  private void navigateBack() {
    WebView view = current();
    if (view != null && view.canGoBack()) {
      view.goBack();
    } else if (windows.size() > 1) {
      removeWindow(view);
    } else {
      finish();
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onBackPressed() {
    navigateBack();
  }

  @Override
  protected void onPause() {
    for (WebView view : windows) view.onPause();
    // Flushing moves cookies to persistent storage before the activity can be killed.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    for (WebView view : windows) view.onResume();
  }

  @Override
  protected void onDestroy() {
    // Set before teardown so callbacks fired while windows are removed are ignored.
    disposed = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    while (!windows.isEmpty()) removeWindow(current());
    super.onDestroy();
  }
}
