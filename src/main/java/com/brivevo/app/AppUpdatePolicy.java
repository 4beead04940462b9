package com.brivevo.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** A release named by the update manifest or a push: which devices take it and what its file must be. */
public final class AppUpdatePolicy {
    public final int code, minSdk;
    public final String version, url, sha256;
    public final long size;

    public AppUpdatePolicy(int code, String version, int minSdk, String url, String sha256, long size) {
        this.code = code; this.version = version; this.minSdk = minSdk;
        this.url = url; this.sha256 = sha256; this.size = size;
    }

    /** A higher code than the installed one, on a device at or above minSdk. */
    public boolean newerThan(long installedCode, int sdk) {
        return code > installedCode && sdk >= minSdk;
    }

    /** Throws unless the file has exactly size bytes and its SHA-256 is sha256. */
    public void verify(File file) throws Exception {
        if (!file.isFile() || file.length() != size) throw new IOException("Release size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        if (!hex(digest.digest()).equalsIgnoreCase(sha256)) throw new SecurityException("Release hash mismatch");
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }
}
