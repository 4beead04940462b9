package com.brivevo.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stands in for every outside HTTPS server the app names, as one local HTTPS server on port 443
 * at the address the hosts file (jdk.net.hosts.file) gives those names, with the key in system
 * property hosts.keystore. By Host header: api.aladhan.com (Aladhan), api.met.no (MetNo),
 * contest.example (Contest), wake-relay.workers.dev (the relay's POST /notify, below); any other
 * name serves files from hosts.root/HOST/PATH (GET, HEAD, byte ranges).
 */
public final class Hosts {
  /** callIds the relay was asked to notify, in order; shared by every class loader in the JVM. */
  @SuppressWarnings("unchecked")
  public static final List<String> relayed = (List<String>) System.getProperties()
      .computeIfAbsent("hosts.relayed", k -> Collections.synchronizedList(new ArrayList<String>()));
  private static HttpsServer server;

  /** Starts the server once; a second class loader (another Robolectric sandbox) finds it bound. */
  public static synchronized void start() {
    if (server != null) return;
    try {
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("hosts.keystore"))) { keys.load(in, password); }
      KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
      managers.init(keys, password);
      // The first provider's TLS: under Robolectric that is Conscrypt, whose EC parameters SunJSSE can't use.
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(managers.getKeyManagers(), null, null);
      HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.aladhan.com"), 443), 50);
      s.setHttpsConfigurator(new HttpsConfigurator(tls));
      s.createContext("/", Hosts::handle);
      s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "hosts"); t.setDaemon(true); return t; }));
      // The dispatcher thread inherits daemon status from the thread that starts the server.
      Thread starter = new Thread(s::start);
      starter.setDaemon(true); starter.start(); starter.join();
      server = s;
      System.getProperties().put("hosts.started", "yes");
    } catch (BindException e) {
      if (System.getProperty("hosts.started") == null) throw new IllegalStateException(e);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The file served for https://host/path (parents created). */
  public static File file(String host, String path) {
    File f = Paths.get(System.getProperty("hosts.root"), host, path.replaceFirst("^/+", "")).toFile();
    f.getParentFile().mkdirs();
    return f;
  }

  private static void handle(HttpExchange x) throws IOException {
    try {
      String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
      switch (host) {
        case "api.aladhan.com": Aladhan.calendar(x); break;
        case "api.met.no": MetNo.forecast(x); break;
        case "contest.example": Contest.handle(x); break;
        case "wake-relay.workers.dev": relay(x); break;
        default: serve(x, host);
      }
    } catch (Exception e) {
      try { json(x, 500, new JSONObject().put("error", String.valueOf(e))); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  private static void relay(HttpExchange x) throws Exception {
    if (!x.getRequestURI().getPath().equals("/notify")) { fail(x, 404, "not found"); return; }
    if (!x.getRequestMethod().equals("POST")) { fail(x, 405, "method"); return; }
    if (subject(x) == null) { fail(x, 401, "unauthorized"); return; }
    String callId = body(x).optString("callId");
    if (!callId.matches("[A-Za-z0-9]{10,40}")) { fail(x, 400, "callId"); return; }
    relayed.add(callId);
    json(x, 200, new JSONObject().put("ok", true));
  }

  /** Files with GET and HEAD; one "bytes=" range gets 206 and Content-Range, a bad one 416. */
  private static void serve(HttpExchange x, String host) throws IOException {
    String method = x.getRequestMethod();
    Headers out = x.getResponseHeaders();
    Path base = Paths.get(System.getProperty("hosts.root"), host).normalize();
    Path path = base.resolve(x.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
    File f = path.toFile();
    if (!method.equals("GET") && !method.equals("HEAD")) { out.set("Allow", "GET, HEAD"); x.sendResponseHeaders(405, -1); return; }
    if (!path.startsWith(base) || !f.isFile()) { x.sendResponseHeaders(404, -1); return; }
    long size = f.length(), start = 0, end = size - 1;
    int code = 200;
    out.set("Accept-Ranges", "bytes");
    String type = URLConnection.guessContentTypeFromName(f.getName());
    out.set("Content-Type", type == null ? "application/octet-stream" : type);
    String range = x.getRequestHeaders().getFirst("Range");
    if (range != null) {
      Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
      boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
      try {
        if (ok && m.group(1).isEmpty()) { long n = Long.parseLong(m.group(2)); ok = n > 0; start = Math.max(0, size - n); }
        else if (ok) { start = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2))); }
      } catch (NumberFormatException e) { ok = false; }
      if (!ok || start > end) { out.set("Content-Range", "bytes */" + size); x.sendResponseHeaders(416, -1); return; }
      code = 206;
      out.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
    }
    long length = end - start + 1;
    if (method.equals("HEAD")) { out.set("Content-Length", Long.toString(length)); x.sendResponseHeaders(code, -1); return; }
    x.sendResponseHeaders(code, length == 0 ? -1 : length);
    try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream o = x.getResponseBody()) {
      in.seek(start);
      byte[] buffer = new byte[65536];
      for (long left = length; left > 0; ) {
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (n < 0) break;
        o.write(buffer, 0, n); left -= n;
      }
    }
  }

  static Map<String, String> query(HttpExchange x) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = x.getRequestURI().getRawQuery();
    if (raw != null) for (String pair : raw.split("&")) {
      int at = pair.indexOf('=');
      if (at > 0) q.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
    }
    return q;
  }

  /** The request body as JSON; an empty body is {}. */
  static JSONObject body(HttpExchange x) throws Exception {
    String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    return new JSONObject(text.isEmpty() ? "{}" : text);
  }

  /** The user an unexpired bearer token (an unsigned JWT from the sign-in stand-in) names, or null. */
  static String subject(HttpExchange x) {
    String auth = x.getRequestHeaders().getFirst("Authorization");
    try {
      JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(auth.substring(7).split("\\.")[1]), StandardCharsets.UTF_8));
      String sub = claims.getString("sub");
      return auth.startsWith("Bearer ") && !sub.isEmpty() && claims.getLong("exp") * 1000 > System.currentTimeMillis() ? sub : null;
    } catch (Exception e) { return null; }
  }

  static void fail(HttpExchange x, int code, String message) throws IOException {
    try { json(x, code, new JSONObject().put("error", message)); } catch (org.json.JSONException e) { throw new IOException(e); }
  }

  static void json(HttpExchange x, int code, JSONObject value) throws IOException {
    byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, bytes.length);
    try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
  }
}
