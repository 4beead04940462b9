/*
 * Fetches and verifies one entry of a remote zip archive over HTTP Range requests, without
 * downloading the whole file. download checks the archive URL, then extract reads the entry's
 * local header and compressed bytes through a Range callback that range serves in chunks with
 * retries. extract then inflates or copies the data and checks its size, CRC32 and SHA-256 against
 * the manifest entry. The verified bytes go to a temporary file that is renamed onto the target.
 * Cancel is polled between steps and throws InterruptedIOException, and Connection is handed each
 * open connection and then null, so a caller can disconnect it.
 */
package com.brivevo.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublisherVerseArchive {
    /**
     * Caps each range read and both entry sizes at 32 MiB (33,554,432 bytes).
     */
    static final int LIMIT = 32 * 1024 * 1024;

    interface Range { byte[] read(long offset,int length) throws Exception; }
    interface Cancel { boolean cancelled(); }
    interface Connection { void set(HttpURLConnection connection); }

    /**
     * Accepts only https on one fixed host with the default port, no user info, and a path under
     * /new-sounds/ ending in .zip; anything else throws before a connection is opened.
     */
    static URL checked(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || !"download.qurancomplex.gov.sa".equals(url.getHost()) ||
                url.getPort() != -1 || url.getUserInfo() != null || !url.getPath().startsWith("/new-sounds/") ||
                !url.getPath().endsWith(".zip")) throw new IOException("Untrusted publisher archive");
        return url;
    }

    static byte[] range(URL url,long total,long start,int length,Cancel cancel,Connection active) throws Exception {
        // The bound uses the caller's known archive size, e.g. total 1000, start 990, length 20
        // gives 1010 > 1000 and is rejected.
        if (length < 1 || length > LIMIT || start < 0 || start + length > total) throw new IOException("Invalid archive range");
        ByteArrayOutputStream output = new ByteArrayOutputStream(length);
        while (output.size() < length) {
            if (cancel.cancelled()) throw new InterruptedIOException();
            long chunkStart = start + output.size();
            // Requests at most 512 KiB at a time, e.g. length 1,200,000 is read as 524,288,
            // 524,288 and 151,424 bytes.
            int wanted = Math.min(512 * 1024,length - output.size());
            Exception failure = null;
            byte[] chunk = null;
            // Up to three attempts per chunk, and the loop stops at the first success; each failed
            // attempt's exception replaces the previous one.
            for (int attempt = 0; attempt < 3 && chunk == null; attempt++) {
                if (cancel.cancelled()) throw new InterruptedIOException();
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                active.set(connection);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // A redirect comes back as a non-206 code and so counts as a failed attempt.
                connection.setInstanceFollowRedirects(false);
                // The end is inclusive, e.g. chunkStart 0 and wanted 524,288 gives bytes=0-524287.
                connection.setRequestProperty("Range","bytes=" + chunkStart + "-" + (chunkStart + wanted - 1));
                // Identity encoding keeps the body byte-for-byte equal to the archive bytes the
                // range counts.
                connection.setRequestProperty("Accept-Encoding","identity");
                try {
                    if (connection.getResponseCode() != 206) throw new IOException("Archive range not honored");
                    String header = connection.getHeaderField("Content-Range");
                    Matcher match = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(header == null ? "" : header);
                    if (!match.matches()) throw new IOException("Missing archive range");
                    long actualStart = Long.parseLong(match.group(1));
                    long actualEnd = Long.parseLong(match.group(2));
                    long reportedTotal = Long.parseLong(match.group(3));
                    // The server may return fewer bytes than asked, but it must start exactly at
                    // chunkStart, stay within the request and report the same archive size; a
                    // short reply makes the outer loop request the rest.
                    if (actualStart != chunkStart || actualEnd < actualStart || actualEnd >= chunkStart + wanted || reportedTotal != total)
                        throw new IOException("Wrong archive range");
                    int actual = (int)(actualEnd - actualStart + 1);
                    byte[] data = new byte[actual];
                    try (java.io.InputStream in = connection.getInputStream()) {
                        int done = 0;
                        while (done < actual) {
                            int count = in.read(data, done, actual - done);
                            if (count == -1) break;
                            if (cancel.cancelled()) throw new InterruptedIOException();
                            done += count;
                        }
                        // The extra read must hit end of stream, so a body longer than its
                        // Content-Range fails.
                        if (done != actual || in.read() != -1) throw new IOException("Incomplete archive range");
                    }
                    chunk = data;
                } catch (Exception error) {
                    failure = error;
                } finally {
                    // Each attempt disconnects and clears the active connection, whether it
                    // succeeded or not.
                    connection.disconnect();
                    active.set(null);
                }
            }
            // Rethrows the third attempt's failure.
            if (chunk == null) throw failure;
            output.write(chunk);
        }
        return output.toByteArray();
    }

    /**
     * Reads a little-endian unsigned 16-bit value, e.g. bytes 0x34, 0x12 give 0x1234.
     */
    static int u16(byte[] data,int at) { return (data[at] & 255) | ((data[at + 1] & 255) << 8); }

    /**
     * The entry array holds the local header offset, compressed size, uncompressed size, CRC32,
     * method and lowercase hex SHA-256, in that order; sizes under 100 bytes are rejected.
     */
    static byte[] extract(JSONArray entry,Range reader,Cancel cancel) throws Exception {
        long offset = entry.getLong(0);
        int compressedSize = entry.getInt(1);
        int expectedSize = entry.getInt(2);
        int method = entry.getInt(4);
        if (offset < 0 || compressedSize < 100 || compressedSize > LIMIT || expectedSize < 100 ||
                expectedSize > LIMIT || (method != 0 && method != 8)) throw new IOException("Invalid verse descriptor");
        byte[] local = reader.read(offset,30);
        // Requires the PK\3\4 local header signature, the encryption flag bit clear, and a header
        // method equal to the descriptor's.
        if (local.length != 30 || local[0] != 'P' || local[1] != 'K' || local[2] != 3 || local[3] != 4 ||
                (u16(local,6) & 1) != 0 || u16(local,8) != method) throw new IOException("Wrong verse entry");
        // Data follows the 30-byte header, the file name (length at offset 26) and the extra field
        // (length at offset 28), e.g. offset 1000, name 12, extra 4 gives 1046.
        long dataOffset = offset + 30 + u16(local,26) + u16(local,28);
        byte[] compressed = reader.read(dataOffset,compressedSize);
        if (compressed.length != compressedSize) throw new IOException("Incomplete verse entry");
        ByteArrayOutputStream output = new ByteArrayOutputStream(expectedSize);
        // Zip entries hold raw deflate without a zlib wrapper, hence nowrap; method 0 copies
        // stored bytes unchanged.
        Inflater inflater = method == 8 ? new Inflater(true) : null;
        try (java.io.InputStream input = method == 8 ? new java.util.zip.InflaterInputStream(new ByteArrayInputStream(compressed),inflater) : new ByteArrayInputStream(compressed)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (cancel.cancelled()) throw new InterruptedIOException();
                // Stops as soon as output would pass the declared size instead of inflating
                // without bound.
                if (output.size() + count > expectedSize) throw new IOException("Oversized verse");
                output.write(buffer,0,count);
            }
        } finally {
            // An Inflater passed into InflaterInputStream is not ended by close, so its native
            // memory is freed here.
            if (inflater != null) inflater.end();
        }
        byte[] data = output.toByteArray();
        CRC32 checksum = new CRC32();
        checksum.update(data);
        // Length is checked as well because the stream can end before reaching expectedSize.
        if (data.length != expectedSize || checksum.getValue() != entry.getLong(3)) throw new IOException("Verse CRC mismatch");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, compared exactly, so the manifest must use lowercase.
        for (byte value : digest) hex.append(String.format(Locale.US,"%02x",value & 255));
        if (!hex.toString().equals(entry.getString(5))) throw new IOException("Verse SHA256 mismatch");
        return data;
    }

    static void download(JSONObject manifest,String key,File target,Cancel cancel,Connection active) throws Exception {
        URL url = checked(manifest.getString("archive"));
        long size = manifest.getLong("archiveSize");
        JSONArray entry = manifest.getJSONObject("entries").getJSONArray(key);
        // Binds range to this archive's URL and size, so extract sees only offsets and lengths.
        byte[] data = extract(entry,(offset,length) -> range(url,size,offset,length,cancel,active),cancel);
        if (cancel.cancelled()) throw new InterruptedIOException();
        target.getParentFile().mkdirs();
        // The thread id suffix gives concurrent downloads of the same target separate temporary
        // files.
        File part = new File(target.getAbsolutePath() + ".part-" + Thread.currentThread().getId());
        try {
            try (FileOutputStream output = new FileOutputStream(part)) { output.write(data); }
            if (cancel.cancelled()) throw new InterruptedIOException();
            // After a successful rename the part file no longer exists, so the finally delete only
            // removes leftovers from a failure or cancel.
            if (!part.renameTo(target)) throw new IOException("Cannot store verified verse");
        } finally { part.delete(); }
    }
}
