/*
 * Shows one book's PDF full screen. onCreate reads the book JSON from the intent and checks its id
 * and URL with BookStore. It then builds a title bar and a body frame, and either opens the stored
 * file or downloads it first. download streams into a .part file on its own thread, checks the
 * size limit and the %PDF header, renames the file into place, and posts back to the main thread
 * to open it. open creates the PdfRenderer and a ListView whose adapter asks render to draw
 * missing pages on the single worker into a byte-bounded LruCache. onDestroy sets the stop flags
 * and closes the renderer under the activity's lock, which render also holds while drawing.
 */
package com.brivevo.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/** In-app PDF reader — a full-screen activity that owns the entire screen.
 *  Pages are shown in a continuous vertical scroll: each page is rendered to
 *  a sized bitmap and scrolls naturally.
 *
 *  Protections:
 *   - rendering runs on ONE background worker (page bitmaps can be large);
 *   - a bitmap LRU cache is byte-bounded so rendered pages cannot exhaust
 *     memory;
 *   - a cancelled flag stops a stale download writing after Activity
 *     teardown; downloads larger than 400 MiB are refused. */
public class BookReaderActivity extends Activity {
  /**
   * Both come from the book JSON, and onCreate finishes the activity unless BookStore accepts
   * both.
   */
  private String id;
  private String url;
  private org.json.JSONObject book;
  /**
   * Main-thread handler: the download thread and the render worker change views only by posting
   * through it.
   */
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * One thread, so PdfRenderer pages are opened one at a time, in the order getView requested
   * them.
   */
  private final java.util.concurrent.ExecutorService worker =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  private android.os.ParcelFileDescriptor descriptor;
  private android.graphics.pdf.PdfRenderer renderer;
  private int pageCount;
  /**
   * Volatile because the Cancel button and onDestroy set it on the main thread while the download
   * thread reads it in its copy loop.
   */
  private volatile boolean cancelled;
  /**
   * Set only in onDestroy; posted callbacks check it before touching views.
   */
  private boolean destroyed;
  private android.widget.FrameLayout body;
  private android.widget.ProgressBar progress;
  private android.widget.TextView status, action, pageLabel;
  private android.widget.ListView pages;
  /**
   * Keyed by page index, and sized in bytes by sizeOf, so the capacity is a byte budget rather
   * than a page count.
   */
  private android.util.LruCache<Integer, Bitmap> cache;
  /**
   * pageWidth holds the last list content width seen by getView, and render uses it as the bitmap
   * width.
   */
  private int gold, ink, muted, bg, surface, pageWidth;
  /**
   * Height divided by width of the first page, with a default used until open reads it; every row
   * gets height width times aspect.
   */
  private float aspect = 1.414f;
  private boolean dark;

  /**
   * Converts density-independent pixels to pixels and truncates, e.g. at density 2.625, dp(8)
   * becomes 21.
   */
  private int dp(float v) { return (int) android.util.TypedValue.applyDimension(
      android.util.TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
  private String t(String v) { return com.brivevo.app.UiLocale.text(this, v); }

  @Override protected void onCreate(android.os.Bundle st) {
    super.onCreate(st);
    // A missing or malformed "book" extra throws here and closes the activity before any view is
    // built.
    try { book = new org.json.JSONObject(getIntent().getStringExtra("book")); }
    catch (Exception e) { finish(); return; }
    id = book.optString("id"); url = book.optString("url");
    if (!com.brivevo.app.BookStore.validId(id) || !com.brivevo.app.BookStore.trusted(url)) { finish(); return; }
    android.content.SharedPreferences style =
        getSharedPreferences("launch-style", MODE_PRIVATE);
    dark = style.getBoolean("dark", false);
    // The whole palette is chosen once from the "dark" flag in the launch-style preferences.
    bg = dark ? 0xFF101013 : 0xFFF5F3ED;
    surface = dark ? 0xFF1B1B20 : 0xFFFFFDF8;
    ink = dark ? 0xFFF4EFE6 : 0xFF213C31;
    muted = dark ? 0xFFB8B1A6 : 0xFF7E897E;
    gold = dark ? 0xFFE6CF9A : 0xFF8A6A2C;
    getWindow().setStatusBarColor(surface);
    getWindow().setNavigationBarColor(bg);
    // Dark status bar icons are requested only on the light theme, so they stay readable on the
    // light surface.
    if (!dark)
      getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    // The budget is one sixth of the heap limit. With a 192 MiB heap that gives 33,554,432 bytes,
    // and a 1400×1980 ARGB_8888 page takes 11,088,000 bytes, so three such pages fit.
    int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 6);
    cache = new android.util.LruCache<Integer, Bitmap>(cacheSize) {
      @Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
    };

    android.widget.LinearLayout root = new android.widget.LinearLayout(this);
    root.setOrientation(android.widget.LinearLayout.VERTICAL);
    root.setBackgroundColor(bg);
    // Direction comes from UiLocale.rtl, so the close button and page label swap sides in
    // right-to-left layouts.
    root.setLayoutDirection(com.brivevo.app.UiLocale.rtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

    android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
    bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(surface);
    bar.setPadding(dp(8), dp(6), dp(14), dp(6));
    android.widget.TextView close = new android.widget.TextView(this);
    close.setText("✕"); close.setTextSize(20); close.setTextColor(ink);
    close.setGravity(android.view.Gravity.CENTER);
    close.setContentDescription(t("إغلاق"));
    close.setOnClickListener(v -> finish());
    bar.addView(close, new android.widget.LinearLayout.LayoutParams(dp(48), dp(48)));
    android.widget.TextView title = new android.widget.TextView(this);
    title.setText(book.optString("title")); title.setTextColor(ink);
    title.setTextSize(15); title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
    // The title takes its direction from its own first strong character, whatever the layout
    // direction.
    title.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
    bar.addView(title, new android.widget.LinearLayout.LayoutParams(0,
        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    pageLabel = new android.widget.TextView(this);
    pageLabel.setTextColor(gold); pageLabel.setTextSize(13);
    pageLabel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    pageLabel.setPadding(dp(10), 0, 0, 0);
    bar.addView(pageLabel);
    root.addView(bar, new android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

    body = new android.widget.FrameLayout(this);
    root.addView(body, new android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(root);
    // Pads the root by the system bar insets and consumes them, so the bar sits below the status
    // bar and the list stays above the navigation bar.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });

    // The local file is reused only when it is non-empty and the index still lists this id;
    // otherwise the book is downloaded again over it.
    java.io.File file = com.brivevo.app.BookStore.file(this, id);
    if (file.exists() && file.length() > 0 && com.brivevo.app.BookStore.find(this, id) != null) open(file);
    else download();
  }

  /**
   * Replaces the body content with centred status text, an optional progress bar and an optional
   * pill button. The status, progress and action fields always point at the latest views, which
   * progressTo updates.
   */
  private void showMessage(String text, boolean spinning, String actionText,
                           android.view.View.OnClickListener onAction) {
    body.removeAllViews();
    android.widget.LinearLayout box = new android.widget.LinearLayout(this);
    box.setOrientation(android.widget.LinearLayout.VERTICAL);
    box.setGravity(android.view.Gravity.CENTER);
    box.setPadding(dp(32), 0, dp(32), 0);
    status = new android.widget.TextView(this);
    status.setText(text); status.setTextColor(ink); status.setTextSize(15);
    status.setGravity(android.view.Gravity.CENTER); status.setLineSpacing(0, 1.3f);
    box.addView(status);
    progress = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // A maximum of 1000 gives tenth-of-a-percent steps; the bar stays indeterminate until
    // progressTo learns a total.
    progress.setMax(1000); progress.setIndeterminate(true);
    progress.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
    progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(gold));
    progress.setVisibility(spinning ? android.view.View.VISIBLE : android.view.View.GONE);
    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
        dp(220), dp(18)); lp.topMargin = dp(18);
    box.addView(progress, lp);
    if (actionText != null) {
      action = new android.widget.TextView(this);
      action.setText(actionText); action.setTextColor(gold); action.setTextSize(14);
      action.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      action.setGravity(android.view.Gravity.CENTER);
      android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
      pill.setCornerRadius(dp(22)); pill.setStroke(dp(1), gold);
      action.setBackground(pill); action.setPadding(dp(22), dp(10), dp(22), dp(10));
      action.setOnClickListener(onAction);
      android.widget.LinearLayout.LayoutParams ap = new android.widget.LinearLayout.LayoutParams(
          android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
          android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
      ap.topMargin = dp(22); box.addView(action, ap);
    }
    body.addView(box, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void download() {
    // Cleared so that a retry started from the failure message is not stopped by a flag left from
    // earlier.
    cancelled = false;
    showMessage(t("جارٍ تنزيل الكتاب…"), true, t("إلغاء"), view -> { cancelled = true; finish(); });
    final java.io.File target = com.brivevo.app.BookStore.file(this, id);
    // The download goes to id.part, so id.pdf appears only after the size and header checks pass.
    final java.io.File temporary = new java.io.File(com.brivevo.app.BookStore.dir(this), id + ".part");
    new Thread(() -> {
      java.net.HttpURLConnection connection = null;
      boolean valid = false;
      // Starts as the generic failure text; the size checks replace it before throwing.
      String failure = t("تعذر تنزيل الكتاب؛ تحقق من الاتصال ثم أعد المحاولة");
      try {
        connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setConnectTimeout(20000); connection.setReadTimeout(30000);
        // Redirects are followed, so the final URL is checked again with trusted once the response
        // arrives.
        connection.setInstanceFollowRedirects(true); connection.connect();
        int code = connection.getResponseCode();
        if (code != java.net.HttpURLConnection.HTTP_OK
            || !com.brivevo.app.BookStore.trusted(connection.getURL().toString()))
          throw new java.io.IOException("http " + code);
        // This is -1 when the server declares no length. The size is then checked while copying and
        // the progress bar stays indeterminate.
        final long total = connection.getContentLengthLong();
        // 400L * 1024 * 1024 is 419,430,400 bytes, and the same limit is applied again to the
        // bytes actually copied.
        if (total > 400L * 1024 * 1024) {
          failure = t("حجم الكتاب كبير جدًا"); throw new java.io.IOException("big");
        }
        try (java.io.InputStream in = new java.io.BufferedInputStream(connection.getInputStream());
             java.io.OutputStream out = new java.io.FileOutputStream(temporary)) {
          byte[] buffer = new byte[65536]; long written = 0; int read; long lastUi = 0;
          while ((read = in.read(buffer)) > 0) {
            // Checked once per chunk, so a cancel stops the copy after at most one more 64 KiB
            // buffer.
            if (cancelled) throw new java.io.IOException("cancelled");
            out.write(buffer, 0, read); written += read;
            if (written > 400L * 1024 * 1024) { failure = t("حجم الكتاب كبير جدًا"); throw new java.io.IOException("big"); }
            long now = android.os.SystemClock.uptimeMillis();
            // Progress is posted at most about every 120 ms; shown copies written because the
            // posted lambda needs a final value.
            if (now - lastUi > 120) { lastUi = now; final long shown = written;
              ui.post(() -> progressTo(shown, total)); }
          }
        }
        // Only the first bytes are compared. In a file shorter than four bytes the unread slots
        // stay zero, so the check fails.
        byte[] magic = new byte[5];
        try (java.io.FileInputStream check = new java.io.FileInputStream(temporary)) { check.read(magic); }
        if (!new String(magic, "US-ASCII").startsWith("%PDF"))
          throw new java.io.IOException("not pdf");
        // Any old .pdf is removed first, and valid becomes true only if the rename succeeds.
        if (target.exists()) target.delete();
        valid = temporary.renameTo(target);
      } catch (Exception e) { temporary.delete(); }
      finally { if (connection != null) connection.disconnect(); }
      final boolean done = valid; final String reason = failure;
      // The result is dropped if the activity is gone or cancelled; on success the entry is
      // indexed, which puts it newest first, before the file is opened.
      ui.post(() -> { if (destroyed || cancelled) return;
        if (done) { com.brivevo.app.BookStore.put(this, book); open(target); notifyPage(); }
        else showMessage(reason, false, t("إعادة المحاولة"), view -> download()); });
    }).start();
  }

  /**
   * Updates only when the server sent a length. For example, 5,242,880 of 20,971,520 bytes sets
   * the bar to 250 and shows 25%; the multiplication is done in long before dividing.
   */
  private void progressTo(long written, long total) {
    if (progress == null || destroyed) return;
    if (total > 0) {
      progress.setIndeterminate(false); progress.setProgress((int) (1000 * written / total));
      status.setText(t("جارٍ تنزيل الكتاب…") + "  " + com.brivevo.app.UiLocale.number(this, (int) (100 * written / total)) + "٪");
    }
  }

  /**
   * On any failure it closes the descriptor, deletes the book's file and index entry, and offers
   * to download again.
   */
  private void open(java.io.File file) {
    try {
      descriptor = android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
      renderer = new android.graphics.pdf.PdfRenderer(descriptor); pageCount = renderer.getPageCount();
      if (pageCount > 0) { android.graphics.pdf.PdfRenderer.Page first = renderer.openPage(0);
        // Only page 0 sets the aspect; Math.max guards against a zero width.
        aspect = (float) first.getHeight() / Math.max(1, first.getWidth()); first.close(); }
    } catch (Exception e) {
      try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) { }
      com.brivevo.app.BookStore.delete(this, id); notifyPage();
      showMessage(t("تعذر فتح الكتاب"), false, t("إعادة المحاولة"), view -> download());
      return;
    }
    body.removeAllViews();
    pages = new android.widget.ListView(this);
    pages.setDivider(new android.graphics.drawable.ColorDrawable(bg));
    pages.setDividerHeight(dp(10)); pages.setBackgroundColor(bg);
    pages.setPadding(dp(8), dp(10), dp(8), dp(24));
    // With clipping off, pages scroll through the top and bottom padding instead of being cut at
    // it.
    pages.setClipToPadding(false);
    // A transparent selector hides the tap highlight on rows.
    pages.setSelector(new android.graphics.drawable.ColorDrawable(0));
    pages.setAdapter(new android.widget.BaseAdapter() {
      public int getCount() { return pageCount; }
      public Object getItem(int i) { return i; }
      public long getItemId(int i) { return i; }
      public android.view.View getView(int i, android.view.View recycled, android.view.ViewGroup parent) {
        // Rows are recycled, and the tag holds the page index so a late render result can check
        // that the row still shows that page.
        ImageView image = recycled instanceof ImageView
            ? (ImageView) recycled : new ImageView(BookReaderActivity.this);
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Before layout the parent width is 0, so the screen width minus the 8dp side padding on
        // each side is used instead.
        if (width <= 0) width = getResources().getDisplayMetrics().widthPixels - dp(16);
        pageWidth = width;
        image.setLayoutParams(new android.widget.AbsListView.LayoutParams(
            android.widget.AbsListView.LayoutParams.MATCH_PARENT,
            (int) (width * aspect)));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xFFFFFFFF); image.setTag(i);
        image.setContentDescription(com.brivevo.app.UiLocale.text(BookReaderActivity.this, "صفحة {0}", com.brivevo.app.UiLocale.number(BookReaderActivity.this, i + 1)));
        Bitmap cached = cache.get(i);
        // Setting a null bitmap clears a recycled row's old page until render delivers the new
        // one.
        image.setImageBitmap(cached); if (cached == null) render(i, image);
        return image;
      }
    });
    pages.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
      public void onScrollStateChanged(android.widget.AbsListView view, int state) { }
      public void onScroll(android.widget.AbsListView view, int first, int visible, int total) { updateLabel(); }
    });
    body.addView(pages, new android.widget.FrameLayout.LayoutParams(
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
        android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

    org.json.JSONObject saved = com.brivevo.app.BookStore.find(this, id);
    // The resume page comes from the index; 0, or a value not below pageCount, leaves the list at
    // the top.
    int resume = saved == null ? 0 : saved.optInt("page", 0);
    if (resume > 0 && resume < pageCount) pages.setSelection(resume);
    updateLabel();
  }

  /**
   * The top row counts as the current page until its bottom rises above a third of the list
   * height. With a 1800 px list and the row bottom at 500 < 600, the label shows the next page.
   */
  private void updateLabel() {
    if (pages == null || pageCount == 0) return;
    int first = pages.getFirstVisiblePosition();
    android.view.View row = pages.getChildAt(0);
    if (row != null && row.getBottom() < pages.getHeight() / 3 && first + 1 < pageCount) first++;
    pageLabel.setText(com.brivevo.app.UiLocale.number(this, first + 1) + " / " + com.brivevo.app.UiLocale.number(this, pageCount));
  }

  private void render(final int index, final ImageView target) {
    // Width is clamped between dp(200) and 1400 px, e.g. pageWidth 1064 stays 1064 and 1500
    // becomes 1400.
    final int width = Math.min(Math.max(pageWidth, dp(200)), 1400);
    worker.execute(() -> {
      // If another row already filled the cache, or the activity is closing, it only posts the
      // cached bitmap to the row, and only if the row still carries this index.
      if (destroyed || renderer == null || cache.get(index) != null) {
        ui.post(() -> { if (index == (Integer) target.getTag()) target.setImageBitmap(cache.get(index)); });
        return; }
      Bitmap bmp = null;
      // `this` inside the lambda is the activity, the same lock onDestroy holds while closing the
      // renderer, so the renderer cannot be closed while a page is being drawn.
      try { synchronized (this) {
        android.graphics.pdf.PdfRenderer.Page page = renderer.openPage(index);
        // Height keeps the page's proportions, e.g. a 612×792 page drawn at width 1064 gives 1377.
        int height = Math.max(1, Math.round((float) (page.getHeight() * width) / Math.max(1, page.getWidth())));
        // Erased to white first, so areas the page leaves unpainted show as paper rather than
        // transparent.
        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); bmp.eraseColor(0xFFFFFFFF);
        page.render(bmp, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
      } } catch (Throwable e) { bmp = null; }
      final Bitmap result = bmp; if (result != null) cache.put(index, result);
      ui.post(() -> { if (!destroyed && target.getTag() instanceof Integer
          && (Integer) target.getTag() == index) target.setImageBitmap(result); });
    });
  }
  private void notifyPage() { }
  /**
   * Saves the first visible position and the page count, which open reads back as the resume page
   * next time.
   */
  @Override protected void onPause() {
    super.onPause(); if (pages != null && pageCount > 0)
      com.brivevo.app.BookStore.setPage(this, id, pages.getFirstVisiblePosition(), pageCount); }
  @Override protected void onDestroy() {
    // The flags are set first so the download loop and any pending posts stop; shutdownNow drops
    // queued renders.
    destroyed = true; cancelled = true; worker.shutdownNow();
    synchronized (this) { try { if (renderer != null) renderer.close(); } catch (Exception ignored) { }
      try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) { } renderer = null; }
    if (cache != null) cache.evictAll(); super.onDestroy(); }
}
