/*
 * Relays contest requests from a WebView page to an HTTPS backend for the signed-in Firebase user,
 * and posts each answer back into the page as a JavaScript callback keyed by its request id.
 * request checks the id, the method and path pair and the body size, then send fetches an ID token
 * and runs call on a small bounded pool, and reply hops to the UI thread to deliver the result.
 * Once destroy sets closed, later results are dropped. An answer is replaced by a 401 if the
 * signed-in account changed after the request began. eraseBeforeAccount is a separate static path
 * that deletes the server profile.
 */
package com.brivevo.app;

import android.app.Activity;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ChallengeClient {
   static final String BASE = "https://contest.example";
   private final Activity activity;
   private final WebView web;
   /**
    * At most two threads and eight queued tasks; a further task makes execute throw
    * RejectedExecutionException, which send reports as 429. The second thread is released after 20
    * seconds idle.
    */
   private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2,
         20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
   /**
    * Volatile because destroy writes it while token callbacks, pool threads and UI runnables read
    * it.
    */
   private volatile boolean closed;

   ChallengeClient(Activity a, WebView w) { activity = a; web = w; }

   /**
    * A room id is exactly 36 characters of lowercase hex and hyphens, optionally followed by one
    * action segment, so "/v1/room/<id>/answer" passes and "/v1/room/<id>/x" does not.
    */
   static boolean validPath(String p) {
      return p != null && (p.equals("/v1/profile") || p.equals("/v1/rooms")
            || p.equals("/v1/join") || p.equals("/v1/queue")
            || p.matches("/v1/room/[a-f0-9-]{36}(/(answer|start|leave))?"));
   }
   /**
    * The profile allows GET or DELETE, a bare room allows only GET, and every other allowed path
    * needs POST; for example, GET on "/v1/rooms" is rejected.
    */
   static boolean validMethod(String m, String p) {
      if (m == null || !validPath(p)) return false;
      if (p.equals("/v1/profile")) return m.equals("GET") || m.equals("DELETE");
      if (p.matches("/v1/room/[a-f0-9-]{36}")) return m.equals("GET");
      return m.equals("POST");
   }
   void request(String id, String m, String p, String b) {
      // An id like "ch42" is required; a bad id is dropped silently because the page could not
      // match any reply to it.
      if (closed || id == null || !id.matches("ch[0-9]{1,12}")) return;
      // The 4096 limit counts UTF-8 bytes, so a body of Arabic text reaches it at about 2048
      // characters.
      if (!validMethod(m, p) || b == null
            || b.getBytes(StandardCharsets.UTF_8).length > 4096) {
         reply(id, 400, error("طلب منافسة غير صالح"), null);
         return;
      }
      FirebaseUser u;
      try {
         u = FirebaseAuth.getInstance().getCurrentUser();
      } catch (Exception e) { u = null; }
      if (u == null) { reply(id, 401, error("سجّل الدخول للمنافسة"), null); return; }
      // The uid is captured now so later steps can detect that the account changed mid-request.
      send(u, u.getUid(), id, m, p, b, false);
   }
   // Retries once with a force-refreshed token when the server answers 401.
   private void send(FirebaseUser u, String uid, String id, String m,
         String p, String b, boolean forced) {
      u.getIdToken(forced).addOnSuccessListener(r -> {
         if (closed) return;
         if (!sameUser(uid)) { reply(id, 401,
               error("تغيّر الحساب، أعد فتح الغرفة"), null); return; }
         try {
            executor.execute(() -> {
               try {
                  Result res = call(r.getToken(), m, p, b);
                  // The retry passes forced as true, so a second 401 is delivered to the page
                  // instead of retried again.
                  if (res.status == 401 && !forced && sameUser(uid)) {
                     send(u, uid, id, m, p, b, true); return;
                  }
                  reply(id, res.status, res.data, uid);
               } catch (Exception e) { reply(id, 503,
                     error("تعذر الاتصال بخدمة التحدّي، تحقق من الإنترنت وأعد المحاولة"),
                     uid); }
            });
         } catch (RejectedExecutionException e) {
            reply(id, 429, error("انتظر قليلًا ثم أعد المحاولة"), uid); }
      }).addOnFailureListener(e -> reply(id, 401,
            error("تعذر التحقق من الحساب، أعد تسجيل الدخول"), uid));
   }
   /**
    * Has no closed or account checks, so the static delete path can reuse it.
    */
   static Result call(String t, String m, String p, String b) throws Exception {
      HttpsURLConnection c = (HttpsURLConnection)
            new URL(BASE + p).openConnection();
      // A 3xx answer is returned with its own status and body rather than followed.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(8000); c.setReadTimeout(10000);
      c.setRequestMethod(m);
      c.setRequestProperty("Authorization", "Bearer " + t);
      c.setRequestProperty("Accept", "application/json");
      try {
         if (m.equals("POST")) {
            byte[] body = b.getBytes(StandardCharsets.UTF_8);
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
         }
         int s = c.getResponseCode();
         // getErrorStream can return null, which is handled on the next line.
         InputStream is = s < 400 ? c.getInputStream() : c.getErrorStream();
         if (is == null) return new Result(s, error("خدمة المنافسات غير متاحة"));
         ByteArrayOutputStream o = new ByteArrayOutputStream();
         try (InputStream in = is) {
            byte[] chunk = new byte[8192]; int n;
            while ((n = in.read(chunk)) != -1) {
               // A body over 1,500,000 bytes throws; in send that exception becomes a 503 for the
               // page.
               if (o.size() + n > 1_500_000) throw new IOException("size");
               o.write(chunk, 0, n);
            }
         }
         JSONObject json;
         try { json = new JSONObject(o.toString("UTF-8")); }
         catch (Exception e) { s = s < 400 ? 503 : s;
            json = error("تعذر الوصول إلى خدمة المنافسات"); }
         return new Result(s, json);
      } finally { c.disconnect(); }
   }
   private boolean sameUser(String uid) {
      try {
         FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
         return u != null && uid.equals(u.getUid());
      } catch (Exception e) { return false; }
   }
   private static JSONObject error(String m) {
      try { return new JSONObject().put("error", m); }
      catch (Exception e) { return new JSONObject(); }
   }
   /**
    * uid is null only for replies sent before a user was known, which skips the account check.
    */
   private void reply(String id, int status, JSONObject data, String uid) {
      activity.runOnUiThread(() -> {
         if (closed || activity.isFinishing()) return;
         if (uid != null && !sameUser(uid)) {
            statusReply(id, 401,
                  error("تغيّر الحساب، أعد فتح الغرفة"));
            return;
         }
         statusReply(id, status, data);
      });
   }
   private void statusReply(String id, int status, JSONObject data) {
      try {
         JSONObject r = new JSONObject().put("requestId", id)
               .put("status", status).put("data", data);
         // Escape characters that could break out of the injected script.
         String js = r.toString().replace("<", "\\u003c")
               .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
         // The guard makes the call a no-op when the page has not defined the callback.
         web.evaluateJavascript(
               "window.onChallengeResponse&&window.onChallengeResponse("
               + js + ")", null);
      } catch (Exception ignore) {}
   }
   /**
    * Forces a fresh token and runs on its own thread, outside the pool, so it does not depend on
    * the pool being open. Only a 2xx status runs success; any other status or an exception runs
    * failure on the UI thread.
    */
   static void eraseBeforeAccount(Activity activity, FirebaseUser u,
         Runnable success, Runnable failure) {
      u.getIdToken(true).addOnSuccessListener(r ->
         new Thread(() -> {
            try {
               Result res = call(r.getToken(), "DELETE",
                     "/v1/profile", "{}");
               activity.runOnUiThread(() -> {
                  if (res.status >= 200 && res.status < 300) success.run();
                  else failure.run();
               });
            } catch (Exception e) { activity.runOnUiThread(failure); }
         }, "challenge-delete").start()
      ).addOnFailureListener(e -> failure.run());
   }
   /**
    * shutdownNow interrupts running calls; their replies are then dropped by the closed checks.
    */
   void destroy() { closed = true; executor.shutdownNow(); }
   static final class Result {
      final int status; final JSONObject data;
      Result(int s, JSONObject d) { status = s; data = d; }
   }
}
