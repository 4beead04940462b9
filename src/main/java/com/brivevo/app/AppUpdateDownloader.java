/*
 * Downloads a release file into per-part chunk files under a directory named after its sha256
 * field, then joins them into update.part. download() first probes the URL with HEAD to check the
 * length and range support. It then measures existing chunks so it can resume, checks free space,
 * runs one transfer per part on a thread pool and merges the chunks in order. All threads share
 * the received counter, the set of open connections and the cancelled and failed flags. active()
 * reads those flags, so cancel() or a failing sibling part stops every loop.
 */
package com.brivevo.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resumable downloader that fetches a release in up to three ranged parts and merges them into
 * a single partial file.
 */
public final class AppUpdateDownloader {
    /**
     * Receives bytes on disk, release.size and a bytes-per-second figure; it is called from worker
     * threads as well as the calling thread, always under report's lock.
     */
    public interface Listener { void progress(long downloaded, long total, long speed); }
    public interface ConnectionFactory { HttpURLConnection open(String url) throws IOException; }

    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 30_000;
    private static final int BUFFER_SIZE = 256 * 1024;
    private static final int TRANSFER_BUFFER_SIZE = 128 * 1024;
    /**
     * Releases under 3 MiB are fetched as one part even when the server accepts ranges.
     */
    private static final long MINIMUM_PARALLEL_SIZE = 3 * 1024L * 1024L;
    /**
     * Extra free space demanded on top of the merged file and the bytes still to fetch.
     */
    private static final long STORAGE_MARGIN = 8L * 1024L * 1024L;

    private final AppUpdatePolicy release;
    private final File root;
    private final File parts;
    private final ConnectionFactory factory;
    private final Listener listener;
    /**
     * Bytes on disk across all parts: set to the resumed total, raised on every read and lowered
     * when transfer discards a chunk.
     */
    private final AtomicLong received = new AtomicLong();
    /**
     * A concurrent set lets cancel() and the failure path disconnect every open connection while
     * workers add and remove entries.
     */
    private final Set<HttpURLConnection> connections =
        Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile boolean cancelled;
    private volatile boolean failed;
    private long lastReport;
    private long lastBytes;
    private long startTime;

    public AppUpdateDownloader(
            AppUpdatePolicy release, File root, ConnectionFactory factory, Listener listener) {
        this.release = release;
        this.root = root;
        this.factory = factory;
        this.listener = listener;
        // The hash in the directory name keeps chunks of one release from being resumed into
        // another.
        parts = new File(root, "partial-" + release.sha256);
    }

    public void cancel() {
        cancelled = true;
        // Disconnecting makes blocked reads fail; the retry handler then calls active(), which
        // throws the pause exception instead of retrying.
        for (HttpURLConnection connection : connections) connection.disconnect();
    }

    /**
     * Interruption, cancellation and a sibling failure all unwind through the same
     * InterruptedIOException.
     */
    private void active() throws InterruptedIOException {
        if (cancelled || failed || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Download paused");
        }
    }

    private HttpURLConnection connect() throws IOException {
        active();
        HttpURLConnection connection = factory.open(release.url);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding keeps Content-Length and byte offsets in raw file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connections.add(connection);
        try {
            // Rechecks after registering, so a cancel() that iterated the set just before this add
            // still stops the connection.
            active();
            return connection;
        } catch (IOException e) {
            close(connection);
            throw e;
        }
    }

    private void close(HttpURLConnection connection) {
        connections.remove(connection);
        connection.disconnect();
    }

    private synchronized void report(boolean force) {
        long now = System.nanoTime() / 1_000_000L;
        // Limits non-forced reports to one per 300 ms.
        if (!force && now - lastReport < 300L) return;
        long done = received.get();
        long elapsed = now - startTime;
        // lastBytes and startTime are fixed at the start of download(), so this is the average
        // since then, excluding resumed bytes; 2,000,000 resumed and 6,000,000 done after 2000 ms
        // gives 2,000,000 B/s.
        long speed = elapsed > 0L ? Math.max(0L, (done - lastBytes) * 1000L / elapsed) : 0L;
        lastReport = now;
        listener.progress(done, release.size, speed);
    }

    public File download() throws Exception {
        // && binds tighter than ||, so this fails when either directory is missing and cannot be
        // created.
        if (!root.exists() && !root.mkdirs() || !parts.exists() && !parts.mkdirs()) {
            throw new IOException("Storage unavailable");
        }
        parts.setLastModified(System.currentTimeMillis());

        boolean ranges = false;
        HttpURLConnection head = connect();
        try {
            head.setRequestMethod("HEAD");
            int status = head.getResponseCode();
            // On 200 the declared length must equal release.size; a 405 skips these checks and
            // leaves ranges false, so a single plain GET follows.
            if (status == 200) {
                String length = head.getHeaderField("Content-Length");
                if (length != null && Long.parseLong(length) != release.size) {
                    throw new IOException("Length mismatch");
                }
                ranges = "bytes".equalsIgnoreCase(head.getHeaderField("Accept-Ranges"));
            } else if (status != 405) {
                throw new IOException("Release unavailable");
            }
        } finally {
            close(head);
        }

        // Example: size 10,000,000 with ranges gives chunk 3,333,334; the parts are 0–3,333,333,
        // 3,333,334–6,666,667 and 6,666,668–9,999,999, the last holding 3,333,332 bytes.
        int parallelism = ranges && release.size >= MINIMUM_PARALLEL_SIZE ? 3 : 1;
        long chunk = (release.size + parallelism - 1L) / parallelism;
        long existing = 0L;
        for (int i = 0; i < parallelism; i++) {
            long expected = Math.min(chunk, release.size - i * chunk);
            File part = part(i, ranges);
            // Oversized chunks are dropped; in single mode only a complete file is kept, because a
            // plain GET cannot resume.
            if (part.length() > expected || (!ranges && part.length() != expected)) {
                part.delete();
            }
            existing += part.length();
        }
        // Room for the merged copy plus the bytes still to fetch plus the margin; size 100 MiB
        // with 40 MiB on disk needs 168 MiB.
        long required = release.size + (release.size - existing) + STORAGE_MARGIN;
        if (root.getUsableSpace() < required) throw new IOException("Storage full");
        received.set(existing);
        lastBytes = existing;
        startTime = System.nanoTime() / 1_000_000L;
        report(true);

        ExecutorService executor = Executors.newFixedThreadPool(parallelism);
        CompletionService<Void> completed = new ExecutorCompletionService<>(executor);
        for (int i = 0; i < parallelism; i++) {
            final int index = i;
            final boolean multipart = ranges;
            final long start = i * chunk;
            final long end = Math.min(release.size, start + chunk) - 1L;
            completed.submit(() -> {
                transfer(part(index, multipart), start, end, multipart);
                return null;
            });
        }
        try {
            // take() yields parts in completion order, so the first failure surfaces through get()
            // without waiting for slower parts.
            for (int i = 0; i < parallelism; i++) completed.take().get();
        } catch (Exception e) {
            // Setting failed makes active() throw in the remaining workers; disconnecting unblocks
            // their reads.
            failed = true;
            for (HttpURLConnection connection : connections) connection.disconnect();
            throw e;
        } finally {
            executor.shutdownNow();
            // Waits at most 35 s, longer than READ_TIMEOUT, before the merge or the rethrow.
            executor.awaitTermination(35L, TimeUnit.SECONDS);
        }
        // Catches a cancel that arrived after every part finished.
        active();

        File merged = new File(root, "update.part");
        // Opened without append, so each merge replaces any earlier update.part.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(merged), BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Index order matches the byte ranges, so concatenation rebuilds the file.
            for (int i = 0; i < parallelism; i++) {
                active();
                try (InputStream in = new BufferedInputStream(
                        new FileInputStream(part(i, ranges)), BUFFER_SIZE)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        active();
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            // Only the merged file is removed; the chunks stay for a later resume.
            merged.delete();
            throw e;
        }
        // Only the length is checked here; no hash is computed in this class.
        if (merged.length() != release.size) {
            merged.delete();
            throw new IOException("Merged length mismatch");
        }
        report(true);
        active();
        return merged;
    }

    private File part(int index, boolean multipart) {
        // Separate prefixes stop range chunks and single-download files from being mixed up.
        return new File(parts, (multipart ? "range-" : "single-") + index + ".chunk");
    }

    /**
     * Makes up to three attempts, each resuming from the chunk's current length.
     */
    private void transfer(File file, long start, long end, boolean multipart) throws Exception {
        long expected = end - start + 1L;
        for (int attempt = 0; attempt < 3; attempt++) {
            active();
            long have = file.length();
            if (have == expected) return;
            if (have > expected || (!multipart && have > 0L)) {
                file.delete();
                // Those bytes were already counted, so they are subtracted to keep the counter
                // matching the disk.
                received.addAndGet(-have);
                have = 0L;
            }
            HttpURLConnection connection = connect();
            try {
                long requestedStart = start + have;
                if (multipart) {
                    // Example: start 3,333,334, 1,000,000 bytes on disk and end 6,666,667 request
                    // bytes=4333334-6666667.
                    connection.setRequestProperty("Range",
                        "bytes=" + requestedStart + "-" + end);
                }
                int status = connection.getResponseCode();
                if (multipart) {
                    String expectedRange = "bytes " + requestedStart + "-" + end + "/" + release.size;
                    // The exact Content-Range, for example bytes 4333334-6666667/10000000, rejects
                    // a server that ignores the range with 200 or returns a different span.
                    if (status != 206 || !expectedRange.equals(connection.getHeaderField("Content-Range"))) {
                        throw new IOException("Invalid range response");
                    }
                } else if (status != 200) {
                    throw new IOException("Release unavailable");
                }
                String length = connection.getHeaderField("Content-Length");
                if (length != null && Long.parseLong(length) != expected - have) {
                    throw new IOException("Range length mismatch");
                }
                try (InputStream in = new BufferedInputStream(connection.getInputStream(), TRANSFER_BUFFER_SIZE);
                        OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(file, true), TRANSFER_BUFFER_SIZE)) {
                    byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];
                    long cursor = have;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        active();
                        // Fails before writing anything past the end of the part.
                        if (cursor + read > expected) throw new IOException("Oversized response");
                        out.write(buffer, 0, read);
                        cursor += read;
                        received.addAndGet(read);
                        report(false);
                    }
                }
                // A short body fails the attempt so the next one resumes from the new length.
                if (file.length() != expected) throw new EOFException("Interrupted transfer");
                return;
            } catch (Exception e) {
                // A pause or sibling failure propagates at once, without sleeping or retrying.
                active();
                if (attempt == 2) throw e;
                // Backs off 300 ms, then 600 ms; the third failure is rethrown.
                Thread.sleep(300L * (attempt + 1));
            } finally {
                close(connection);
            }
        }
    }

    public void verified() {
        // Removes the chunks but keeps update.part.
        delete(parts);
    }

    public void discard() {
        delete(parts);
        new File(root, "update.part").delete();
    }

    /**
     * listFiles returns null for a plain file or an unreadable directory, so those are deleted
     * directly; failed deletions are ignored.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
