package com.brivevo.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.credentials.CredentialManager;

import com.brivevo.stubs.Hosts;
import com.google.firebase.auth.FirebaseAuth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that reach outside servers, from the page's bridge to the local stand-ins (Hosts). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class OutsideHostsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView web;
    private MainActivity.Bridge bridge;
    /**
     * The last script string returned by page. It is compared by identity, so a later evaluation
     * counts as new even if its text is equal, as long as it is a different String object.
     */
    private String seen;

    @Before public void open() {
        Hosts.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = find(activity.getWindow().getDecorView(), WebView.class);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
    }

    /**
     * Depth-first pre-order search that tests the root view itself first, so the first matching
     * view in tree order wins; returns null when no view in the tree has the type.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }


    /**
     * The condition is checked before any looper work, so one that already holds returns at once.
     * Between checks the main looper is idled and the thread sleeps 10 ms so background threads
     * can post results. The test fails with "timed out" after 20 seconds of wall time.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs main-thread tasks one by one until the page is called as window.<name>(…); returns its argument.
    private JSONObject page(String name) throws Exception {
        // The app calls callbacks as window.X&&window.X(json); the argument is the text between
        // this prefix and the final character, which is taken to be the closing parenthesis.
        String head = "window." + name + "&&window." + name + "(";
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            // Runs one task at a time rather than idling, because each evaluation overwrites
            // getLastEvaluatedJavascript and a later one could hide the callback sought; when the
            // queue is empty it sleeps so worker threads can post.
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js != seen && js.startsWith(head)) { seen = js; return new JSONObject(js.substring(head.length(), js.length() - 1)); }
        }
        throw new AssertionError("the page got no " + name);
    }

    @Test public void challengeRequestsReachTheGameServerAndComeBack() throws Exception {
        CredentialManager.account = "challenger@example.com";
        bridge.cloudSignIn();
        until(() -> FirebaseAuth.getInstance().getCurrentUser() != null && "challenger@example.com".equals(FirebaseAuth.getInstance().getCurrentUser().getEmail()));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Creating a room returns it with the signed-in user's uid as host, which shows the
        // request carried the user's identity to the game server.
        bridge.challenge("ch1", "POST", "/v1/rooms", "{}");
        JSONObject reply = page("onChallengeResponse");
        assertEquals("ch1", reply.getString("requestId"));
        assertEquals(200, reply.getInt("status"));
        JSONObject room = reply.getJSONObject("data");
        assertEquals(uid, room.getString("host"));
        bridge.challenge("ch2", "POST", "/v1/room/" + room.getString("id") + "/start", "{}");
        reply = page("onChallengeResponse");
        assertEquals("playing", reply.getJSONObject("data").getString("state"));
        assertEquals(0, reply.getJSONObject("data").getJSONObject("question").getInt("index"));
        // A path or method the client does not allow never leaves the device.
        bridge.challenge("ch3", "GET", "/v1/room/" + room.getString("id") + "/start", "{}");
        reply = page("onChallengeResponse");
        assertEquals("ch3", reply.getString("requestId"));
        assertEquals(400, reply.getInt("status"));
        // A path with a parent-directory segment is also refused with 400 before any request is
        // sent.
        bridge.challenge("ch4", "GET", "/v1/room/../profile", "{}");
        assertEquals(400, page("onChallengeResponse").getInt("status"));
    }

    @Test public void weatherForAPlaceComesBackParsed() throws Exception {
        // The key given here is echoed in the reply so the page can match it to the place it asked
        // about.
        bridge.weather(21.4225, 39.8262, "makkah");
        JSONObject weather = page("onNativeWeather");
        assertEquals("makkah", weather.getString("key"));
        assertTrue(weather.toString(), weather.getString("symbol").startsWith("clearsky_"));
        assertTrue(weather.getDouble("temperature") > -100 && weather.getDouble("temperature") < 70);
        // The forecast the reply is based on must be less than an hour older than the moment it
        // was fetched.
        assertTrue(weather.getLong("fetchedAt") - weather.getLong("forecastAt") < 3600000);
    }

    // A plain PDF of the given number of 200 x 300 pages.
    static byte[] pdf(int pages) {
        // Object 1 is the catalog, object 2 the page tree, and objects 3 to pages+2 the pages. For
        // pdf(3) that gives Kids "3 0 R 4 0 R 5 0 R " and an xref of 6 entries, counting the free
        // entry 0.
        StringBuilder kids = new StringBuilder(), out = new StringBuilder("%PDF-1.4\n");
        String[] objects = new String[pages + 2];
        for (int i = 0; i < pages; i++) { kids.append(i + 3).append(" 0 R "); objects[i + 2] = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>"; }
        objects[0] = "<</Type/Catalog/Pages 2 0 R>>";
        objects[1] = "<</Type/Pages/Kids[" + kids + "]/Count " + pages + ">>";
        StringBuilder xref = new StringBuilder("xref\n0 " + (pages + 3) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref line is exactly 20 bytes and records the byte offset of the object about
            // to be written. out.length() works as a byte offset only because all of the content
            // is ASCII.
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        // startxref points at where the xref table begins, which is just after the last object.
        out.append(xref).append("trailer\n<</Size ").append(pages + 3).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Opening a book only starts BookReaderActivity, so the test takes the started intent and
     * builds the reader from it. The controller is returned so the caller can pause or destroy the
     * reader.
     */
    private ActivityController<BookReaderActivity> reader(String book) {
        bridge.bookOpen(book);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookReaderActivity.class, intent).setup();
    }

    @Test public void bookDownloadsIsIndexedAndReopensAtItsSavedPage() throws Exception {
        File served = Hosts.file("d1.islamhouse.com", "data/ar/books/7.pdf");
        Files.write(served.toPath(), pdf(3));
        String book = "{\"id\":\"7\",\"url\":\"https://d1.islamhouse.com/data/ar/books/7.pdf\",\"title\":\"كتاب\"}";
        ActivityController<BookReaderActivity> first = reader(book);
        // The reader shows one list row per PDF page, so a count of 3 means the download finished
        // and the file was rendered.
        until(() -> { ListView pages = find(first.get().getWindow().getDecorView(), ListView.class); return pages != null && pages.getCount() == 3; });
        assertEquals("7", new JSONArray(bridge.books()).getJSONObject(0).getString("id"));
        assertArrayEquals(pdf(3), Files.readAllBytes(BookStore.file(app, "7").toPath()));
        // The first reader is fully torn down before the saved page is changed, so the second open
        // reads the new value.
        first.pause().stop().destroy();
        BookStore.setPage(app, "7", 2, 3);
        // Opened again from the store, without the server, at the page saved.
        served.delete();
        BookReaderActivity again = reader(book).get();
        // Idling lets the reader's posted work run before its scroll position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, find(again.getWindow().getDecorView(), ListView.class).getFirstVisiblePosition());
    }

    @Test public void booksFromOtherHostsOversizedOrNotPdfAreRefused() throws Exception {
        // A host that only ends in the book site's name is refused at once and the reader finishes
        // without downloading.
        assertTrue(reader("{\"id\":\"8\",\"url\":\"https://xislamhouse.com/8.pdf\"}").get().isFinishing());
        Files.write(Hosts.file("islamhouse.com", "8.pdf").toPath(), "<html>not a book</html>".getBytes(StandardCharsets.UTF_8));
        // setLength makes a sparse file one byte past 400 MiB without writing its data.
        try (RandomAccessFile big = new RandomAccessFile(Hosts.file("islamhouse.com", "9.pdf"), "rw")) { big.setLength(400L * 1024 * 1024 + 1); }
        // Each case pairs a book id with the Arabic key of the message expected: a download
        // failure for the HTML file and "book too large" for the oversized one.
        String[][] cases = {{"8", "تعذر تنزيل الكتاب؛ تحقق من الاتصال ثم أعد المحاولة"}, {"9", "حجم الكتاب كبير جدًا"}};
        for (String[] c : cases) {
            BookReaderActivity reader = reader("{\"id\":\"" + c[0] + "\",\"url\":\"https://islamhouse.com/" + c[0] + ".pdf\"}").get();
            // The expected text is taken from the Arabic key through UiLocale.text, which is the
            // same call the test uses to get the title in PrayerAlarmTest.
            String message = UiLocale.text(reader, c[1]);
            until(() -> MainActivityTest.shows(reader.getWindow().getDecorView(), message));
            // After a refused download, BookStore has no record of the book and no file for it.
            assertNull(BookStore.find(app, c[0]));
            assertTrue(!BookStore.file(app, c[0]).exists());
        }
        Hosts.file("islamhouse.com", "9.pdf").delete();
    }

    @Test public void charityRouteOpensAndUnknownRouteCloses() throws Exception {
        JSONObject routes = new JSONObject(new String(app.getAssets().open("charity-directory.json").readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("routes");
        // Every route id in the bundled charity directory resolves to a non-null route.
        for (Iterator<String> ids = routes.keys(); ids.hasNext(); ) assertTrue(CharityBrowserActivity.route(app, ids.next()) != null);
        bridge.charity("ehsan");
        CharityBrowserActivity charity = Robolectric.buildActivity(CharityBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(!charity.isFinishing());
        // A known route keeps the browser open and loads exactly the url listed for it in the
        // asset.
        assertEquals(routes.getJSONObject("ehsan").getString("url"), shadowOf(find(charity.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        bridge.charity("no-such-route");
        assertTrue(Robolectric.buildActivity(CharityBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
    }

    @Test public void recitationEntryIsFetchedByRangesCheckedAndStored() throws Exception {
        // The fixed seed makes the bytes repeat across runs. Random bytes barely compress, so the
        // verse entry stays near its 600,000-byte size.
        Random random = new Random(7);
        byte[] filler = new byte[1000], verse = new byte[600_000];
        random.nextBytes(filler);
        random.nextBytes(verse);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipEntry entry = new ZipEntry("001001.mp3");
        long offset;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A small entry is written first so the verse entry does not start at offset 0.
            // zip.size() after closing it is the offset of the verse entry's local header.
            out.putNextEntry(new ZipEntry("000.txt")); out.write(filler); out.closeEntry();
            offset = zip.size();
            out.putNextEntry(entry); out.write(verse); out.closeEntry();
        }
        Files.write(Hosts.file("download.qurancomplex.gov.sa", "new-sounds/test/verses.zip").toPath(), zip.toByteArray());
        StringBuilder sha = new StringBuilder();
        // The byte is masked with 255 so negative bytes print as two hex digits rather than a
        // sign-extended value.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(verse)) sha.append(String.format("%02x", b & 255));
        // The descriptor holds the entry's offset, compressed size, uncompressed length, CRC, the
        // number 8 and the SHA-256 hex digest. The sizes and CRC are read after closeEntry, when
        // ZipOutputStream has filled them in.
        JSONArray descriptor = new JSONArray().put(offset).put(entry.getCompressedSize()).put(verse.length).put(entry.getCrc()).put(8).put(sha.toString());
        JSONObject manifest = new JSONObject().put("archive", "https://download.qurancomplex.gov.sa/new-sounds/test/verses.zip")
            .put("archiveSize", zip.size()).put("entries", new JSONObject().put("1:1", descriptor));
        bridge.recitationDownload(manifest.toString(), "1:1");
        JSONObject stored = page("onNativeRecitation");
        assertArrayEquals(stored.toString(), verse, Files.readAllBytes(new File(stored.getString("file")).toPath()));
        // With the counts given, the verse after 1:7 in continuous mode is reported as [2,1].
        assertEquals("[2,1]", bridge.recitationNext("continuous", 1, 7, "[7,286]"));

        // A range answer for another archive size, a wrong checksum, and an archive on another host.
        JSONObject[] bad = {new JSONObject(manifest.toString()).put("archiveSize", zip.size() + 1),
            new JSONObject(manifest.toString()).put("entries", new JSONObject().put("1:1", new JSONArray(descriptor.toString()).put(3, entry.getCrc() ^ 1))),
            new JSONObject(manifest.toString()).put("archive", "https://example.com/new-sounds/test/verses.zip")};
        // Each message is paired by index with the bad manifest above it.
        String[] errors = {"Wrong archive range", "Verse CRC mismatch", "Untrusted publisher archive"};
        for (int i = 0; i < bad.length; i++) {
            bridge.recitationDownload(bad[i].toString(), "1:1");
            assertEquals(errors[i], page("onNativeRecitation").getString("error"));
        }
        // A cancel stops the download under way, whatever starts after it, and names what stopped it.
        bridge.recitationDownload(manifest.toString(), "1:1");
        bridge.recitationCancel();
        bridge.recitationDownload(manifest.toString(), "1:1");
        // The replies come in order: first the interrupted download reports its exception class,
        // then the download started after the cancel completes and reports its key.
        assertEquals("java.io.InterruptedIOException", page("onNativeRecitation").getString("error"));
        assertEquals("1:1", page("onNativeRecitation").getString("key"));
    }
}
