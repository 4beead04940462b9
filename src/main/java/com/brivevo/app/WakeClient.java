/*
 * Manages the signed-in user's wake features over Firestore. It publishes the device push token to
 * wakeProfiles, and it creates and redeems ten-character invite codes that link two users in each
 * other's wakePeers list. It also streams that list and places outgoing calls in wakeCalls. Every
 * result is reported asynchronously through the Sink as a callback name plus JSON, and failures
 * carry an error kind. A placed call is tracked in maps keyed by call id until stop() clears it,
 * and the relay endpoint is fetched once and then posted to for each call change. Task listeners
 * and the timeout handler run on the main thread, which is where these maps are touched.
 */
package com.brivevo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Account, peer list and outgoing wake calls, backed by Firestore. Results are handed to
// the Sink as a callback name plus a JSON payload.
final class WakeClient {
  /**
   * Receives every reply: frame is the callback name, such as onWakeInvite, and json is a
   * serialized JSONObject.
   */
  interface Sink { void send(String frame, String json); }

  // Seconds an outgoing call rings before it is marked missed.
  static final int RING_SECONDS = 45;
  /**
   * Invite code characters are 23 lower-case letters without i, l and o, plus the digits 2 to 9,
   * for 31 in all, so a ten-character code has 31^10 possibilities.
   */
  private static final String ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";

  private final Context context;
  private final Sink sink;
  /**
   * Live listener on the signed-in user's peer list; it is null when none is attached or after a
   * listener error.
   */
  private ListenerRegistration peersWatch;
  // Snapshot listener of each call this device placed, by call id.
  private final Map<String, ListenerRegistration> calls = new HashMap<>();
  /**
   * Pending missed-call runnables posted on main, by call id, kept so stop() can remove them.
   */
  private final Map<String, Runnable> timeouts = new HashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Uid the current peersWatch listens for; peers() compares it to the signed-in uid to decide
   * whether the watch can be reused.
   */
  private String peersFor = "";
  // Token the caller passed to ring(), by call id, so a relay failure can be reported with it.
  private final Map<String, String> tokens = new HashMap<>();

  /**
   * Keeps the application context rather than the given one, and initializes the default Firebase
   * app only when none exists, since initializing it twice throws.
   */
  WakeClient(Context c, Sink sink) {
    context = c.getApplicationContext();
    this.sink = sink;
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context);
  }

  static FirebaseUser user() {
    // Returns null when signed out and also when FirebaseAuth cannot be obtained, so callers treat
    // both as signed out.
    try { return FirebaseAuth.getInstance().getCurrentUser(); }
    catch (Exception e) { return null; }
  }

  static String displayName(FirebaseUser u) {
    String n = u == null ? null : u.getDisplayName();
    // Falls back to the part of the email before '@', so name@host gives name, and to an empty
    // string when there is neither.
    if (n == null || n.trim().isEmpty()) n = u != null && u.getEmail() != null ? u.getEmail().split("@")[0] : "";
    n = n.trim();
    // Caps the name at 60 characters and replaces an empty result with a fixed fallback name, so
    // the value is never empty.
    return n.length() > 60 ? n.substring(0, 60) : (n.isEmpty() ? "مستخدم مصحفي" : n);
  }

  private FirebaseFirestore db() { return FirebaseFirestore.getInstance(); }
  private void reply(String frame, JSONObject json) { sink.send(frame, json.toString()); }
  /**
   * Sends {"error": kind} and adds the Firestore error code name as detail when e is a
   * FirebaseFirestoreException; a null e yields no detail.
   */
  private void fail(String frame, String kind, Exception e) {
    try {
      JSONObject j = new JSONObject().put("error", kind);
      if (e instanceof FirebaseFirestoreException) j.put("detail", ((FirebaseFirestoreException) e).getCode().name());
      reply(frame, j);
    } catch (JSONException ignored) {}
  }

  /**
   * Returns the account state as a JSON string synchronously rather than through the Sink; token
   * is true only when a non-empty push token is stored in the wake preferences.
   */
  String status() {
    FirebaseUser u = user();
    try {
      return new JSONObject()
          .put("signedIn", u != null)
          .put("uid", u == null ? "" : u.getUid())
          .put("name", u == null ? "" : displayName(u))
          .put("notifications", PrayerScheduler.notifications(context))
          .put("token", context.getSharedPreferences("wake", Context.MODE_PRIVATE).getString("token", "").length() > 0)
          .toString();
    } catch (JSONException e) { return "{}"; }
  }

  // Publishes this device's push token under the signed-in user's wake profile.
  void register() {
    FirebaseUser u = user(); if (u == null) return;
    // Turns on automatic token generation before asking for the token; a failure there does not
    // stop the request.
    try { FirebaseMessaging.getInstance().setAutoInitEnabled(true); } catch (Exception ignored) {}
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      // The token is stored locally before the profile write, so status() reports it whatever that
      // write's outcome.
      context.getSharedPreferences("wake", Context.MODE_PRIVATE).edit().putString("token", token).apply();
      Map<String, Object> p = new HashMap<>();
      p.put("name", displayName(u));
      p.put("token", token);
      p.put("platform", "android");
      p.put("language", UiLocale.language(context));
      p.put("updatedAt", FieldValue.serverTimestamp());
      // set() without merge replaces the whole profile document, and nothing is reported to the
      // Sink on success or failure.
      db().collection("wakeProfiles").document(u.getUid()).set(p);
    });
  }

  /**
   * Static counterpart of register() for token refreshes that arrive without a WakeClient; the
   * token is saved even when no user is signed in, and only the profile write needs a user.
   */
  static void tokenRefreshed(Context c, String token) {
    c.getSharedPreferences("wake", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    FirebaseUser u = user(); if (u == null) return;
    Map<String, Object> p = new HashMap<>();
    p.put("name", displayName(u));
    p.put("token", token);
    p.put("platform", "android");
    p.put("language", UiLocale.language(c));
    p.put("updatedAt", FieldValue.serverTimestamp());
    try { FirebaseFirestore.getInstance().collection("wakeProfiles").document(u.getUid()).set(p); }
    catch (Exception ignored) {}
  }

  private static String code() {
    SecureRandom r = new SecureRandom();
    StringBuilder b = new StringBuilder();
    // Each character is drawn uniformly from ALPHABET by SecureRandom.
    for (int i = 0; i < 10; i++) b.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
    return b.toString();
  }

  /**
   * Stores the code as the document id in wakeInvites with the inviter's uid and name, and replies
   * with code and name only once the write succeeds.
   */
  void createInvite() {
    FirebaseUser u = user(); if (u == null) { fail("onWakeInvite", "signin", null); return; }
    String code = code();
    Map<String, Object> d = new HashMap<>();
    d.put("from", u.getUid());
    d.put("fromName", displayName(u));
    d.put("createdAt", FieldValue.serverTimestamp());
    // Expiry is seven days from this device's clock: 7 × 24 × 3600 × 1000 = 604,800,000 ms.
    d.put("expiresAt", new com.google.firebase.Timestamp(new java.util.Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
    db().collection("wakeInvites").document(code).set(d)
      .addOnSuccessListener(x -> { try { reply("onWakeInvite", new JSONObject().put("code", code).put("name", displayName(u))); } catch (JSONException ignored) {} })
      .addOnFailureListener(e -> fail("onWakeInvite", "network", e));
  }

  void acceptInvite(String raw) {
    FirebaseUser u = user(); if (u == null) { fail("onWakeAccept", "signin", null); return; }
    // The code is trimmed and lower-cased, so one typed with capitals or surrounding spaces still
    // matches; null becomes empty and fails the pattern.
    String code = raw == null ? "" : raw.trim().toLowerCase(java.util.Locale.ROOT);
    if (!code.matches("[a-z0-9]{10}")) { fail("onWakeAccept", "code", null); return; }
    db().collection("wakeInvites").document(code).get().addOnSuccessListener(snap -> {
      if (!snap.exists()) { fail("onWakeAccept", "code", null); return; }
      String from = snap.getString("from"), fromName = snap.getString("fromName");
      com.google.firebase.Timestamp exp = snap.getTimestamp("expiresAt");
      // A missing inviter or missing expiry counts as expired, as does an expiry earlier than this
      // device's clock.
      if (from == null || exp == null || exp.toDate().getTime() < System.currentTimeMillis()) { fail("onWakeAccept", "expired", null); return; }
      if (from.equals(u.getUid())) { fail("onWakeAccept", "self", null); return; }
      // Both sides of the link go in one batch, so either both peer entries exist or neither does.
      // The accepter lists the inviter as wakesMe, the inviter lists the accepter as canWake, and
      // both entries carry the invite code.
      WriteBatch batch = db().batch();
      Map<String, Object> mine = new HashMap<>();
      mine.put("role", "wakesMe"); mine.put("name", fromName == null ? "" : fromName); mine.put("invite", code); mine.put("since", FieldValue.serverTimestamp());
      Map<String, Object> theirs = new HashMap<>();
      theirs.put("role", "canWake"); theirs.put("name", displayName(u)); theirs.put("invite", code); theirs.put("since", FieldValue.serverTimestamp());
      batch.set(db().collection("wakePeers").document(u.getUid()).collection("list").document(from), mine);
      batch.set(db().collection("wakePeers").document(from).collection("list").document(u.getUid()), theirs);
      batch.commit().addOnSuccessListener(x -> {
        // Once the link is stored, this device's push token is published again before the reply is
        // sent.
        register();
        try { reply("onWakeAccept", new JSONObject().put("ok", true).put("name", fromName == null ? "" : fromName)); } catch (JSONException ignored) {}
      }).addOnFailureListener(e -> fail("onWakeAccept", "network", e));
    }).addOnFailureListener(e -> fail("onWakeAccept", "network", e));
  }

  /**
   * With a watch already on this uid, it answers with a one-off read marked live=false. Otherwise
   * it replaces any existing watch, for example one left from another account, with a new snapshot
   * listener.
   */
  void peers() {
    FirebaseUser u = user(); if (u == null) { fail("onWakePeers", "signin", null); return; }
    if (peersWatch != null && peersFor.equals(u.getUid())) {
      db().collection("wakePeers").document(u.getUid()).collection("list").get()
        .addOnSuccessListener(q -> sendPeers(q, false))
        .addOnFailureListener(e -> fail("onWakePeers", "network", e));
      return;
    }
    if (peersWatch != null) peersWatch.remove();
    peersFor = u.getUid();
    // A one-element array lets the lambda flip the flag: the first snapshot goes out with
    // live=false and later ones with live=true.
    final boolean[] first = {true};
    peersWatch = db().collection("wakePeers").document(u.getUid()).collection("list").addSnapshotListener((q, e) -> {
      if (e != null || q == null) {
        // On error the watch is removed and cleared, so the next peers() call attaches a new one
        // instead of taking the one-off read path.
        if (peersWatch != null) { peersWatch.remove(); peersWatch = null; }
        fail("onWakePeers", "network", e);
        return;
      }
      sendPeers(q, !first[0]);
      first[0] = false;
    });
  }

  /**
   * Each peer becomes {uid, name, role, since}, where since is epoch milliseconds or 0 when the
   * server timestamp is missing. An entry that fails to build is skipped rather than the whole
   * list.
   */
  private void sendPeers(QuerySnapshot q, boolean live) {
    JSONArray list = new JSONArray();
    for (DocumentSnapshot d : q.getDocuments()) {
      try {
        com.google.firebase.Timestamp since = d.getTimestamp("since");
        list.put(new JSONObject().put("uid", d.getId()).put("name", d.getString("name"))
          .put("role", d.getString("role")).put("since", since == null ? 0 : since.toDate().getTime()));
      } catch (JSONException ignored) {}
    }
    try { reply("onWakePeers", new JSONObject().put("list", list).put("live", live)); } catch (JSONException ignored) {}
  }

  void removePeer(String peer) {
    // Without a user, or with a peer id that is not 6 to 128 alphanumerics, it returns without any
    // reply.
    FirebaseUser u = user(); if (u == null || peer == null || !peer.matches("[A-Za-z0-9]{6,128}")) return;
    WriteBatch batch = db().batch();
    // Deletes both directions of the link in one batch, and the reply carries ok from the commit
    // result, on success and failure alike.
    batch.delete(db().collection("wakePeers").document(u.getUid()).collection("list").document(peer));
    batch.delete(db().collection("wakePeers").document(peer).collection("list").document(u.getUid()));
    batch.commit().addOnCompleteListener(t -> {
      try { reply("onWakeRemoved", new JSONObject().put("uid", peer).put("ok", t.isSuccessful())); } catch (JSONException ignored) {}
    });
  }

  // Creates the call document, asks the relay to notify the callee, and marks the call
  // missed once RING_SECONDS pass without another state.
  void ring(String peer, String token) {
    FirebaseUser u = user();
    // A missing user or malformed peer id is reported as failed with reason signin and an empty
    // call id.
    if (u == null || peer == null || !peer.matches("[A-Za-z0-9]{6,128}")) { emitCall(token, "", "failed", "signin"); return; }
    DocumentReference ref = db().collection("wakeCalls").document();
    Map<String, Object> d = new HashMap<>();
    d.put("from", u.getUid()); d.put("to", peer); d.put("fromName", displayName(u));
    d.put("state", "ringing");
    d.put("createdAt", FieldValue.serverTimestamp()); d.put("updatedAt", FieldValue.serverTimestamp());
    // Only after the document exists does it report ringing, keep the token for failRelay, ask the
    // relay to notify the callee, and start the watch and timer. A failed write reports failed
    // with reason permission for PERMISSION_DENIED and network otherwise.
    ref.set(d).addOnSuccessListener(x -> {
      emitCall(token, ref.getId(), "ringing", null);
      tokens.put(ref.getId(), token == null ? "" : token);
      relay(ref.getId());
      ListenerRegistration l = ref.addSnapshotListener((snap, err) -> {
        if (err != null || snap == null || !snap.exists()) return;
        String state = snap.getString("state");
        // Any state other than ringing, such as answered, declined, cancelled or missed, ends
        // tracking and is forwarded once, since stop() removes this listener. Listener errors and
        // a deleted document are ignored.
        if (state != null && !"ringing".equals(state)) {
          stop(ref.getId());
          emitCall(token, ref.getId(), state, null);
        }
      });
      calls.put(ref.getId(), l);
      // When the timer fires, the call is written as missed and the relay is told again; the
      // listener above then sees missed and emits it.
      Runnable timeout = () -> ref.update("state", "missed", "updatedAt", FieldValue.serverTimestamp())
        .addOnSuccessListener(v -> relay(ref.getId()));
      timeouts.put(ref.getId(), timeout);
      // RING_SECONDS × 1000 = 45,000 ms.
      main.postDelayed(timeout, (long) RING_SECONDS * 1000);
    }).addOnFailureListener(e -> emitCall(token, "", "failed", e instanceof FirebaseFirestoreException && ((FirebaseFirestoreException) e).getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED ? "permission" : "network"));
  }

  /**
   * Writes cancelled and relays the change, and the ring() listener then emits cancelled and stops
   * tracking. A malformed id returns silently.
   */
  void cancel(String callId) {
    if (callId == null || !callId.matches("[A-Za-z0-9]{10,40}")) return;
    db().collection("wakeCalls").document(callId).update("state", "cancelled", "updatedAt", FieldValue.serverTimestamp())
      .addOnSuccessListener(v -> relay(callId));
  }

  // Relay base URL, read from Firestore once and only accepted as a workers.dev host,
  // since the user's ID token is sent to it.
  private static volatile String endpoint;

  private void relay(String callId) {
    FirebaseUser u = user(); if (u == null) return;
    // The first relay fetches the endpoint, caches it in the static field shared by all instances,
    // then calls itself again; a missing or non-matching url fails the call.
    if (endpoint == null) {
      db().collection("wakeConfig").document("endpoint").get()
        .addOnSuccessListener(snap -> {
          String url = snap.getString("url");
          // The pattern allows no path, port or trailing slash, so url + "/notify" forms the full
          // address.
          if (url == null || !url.matches("https://[a-z0-9.-]+\\.workers\\.dev")) { failRelay(callId); return; }
          endpoint = url; relay(callId);
        })
        .addOnFailureListener(e -> failRelay(callId));
      return;
    }
    // getIdToken(false) reuses the cached ID token unless it needs refreshing.
    u.getIdToken(false).addOnSuccessListener(r -> {
      final String idToken = r.getToken(), url = endpoint;
      // The POST runs on its own thread because Android forbids network I/O on the main thread,
      // and failures return through main.post so the call maps are only touched there.
      new Thread(() -> {
        java.net.HttpURLConnection c = null;
        try {
          c = (java.net.HttpURLConnection) new java.net.URL(url + "/notify").openConnection();
          c.setRequestMethod("POST"); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json");
          c.setRequestProperty("Authorization", "Bearer " + idToken);
          // The body is only {"callId": id}, encoded as UTF-8.
          try (java.io.OutputStream o = c.getOutputStream()) { o.write(new JSONObject().put("callId", callId).toString().getBytes("UTF-8")); }
          int code = c.getResponseCode();
          // Only 5xx responses and exceptions, including the 10 s connect and 15 s read timeouts,
          // count as failure; other status codes are left as sent.
          if (code >= 500) main.post(() -> failRelay(callId));
        } catch (Exception e) { main.post(() -> failRelay(callId)); }
        finally { if (c != null) c.disconnect(); }
      }, "wake-relay").start();
    }).addOnFailureListener(e -> failRelay(callId));
  }

  /**
   * Does nothing for a call no longer tracked, such as one already answered, declined or
   * cancelled. Otherwise it stops tracking, writes cancelled and reports failed with reason relay.
   */
  private void failRelay(String callId) {
    if (!calls.containsKey(callId)) return;
    String token = tokens.remove(callId); stop(callId);
    db().collection("wakeCalls").document(callId).update("state", "cancelled", "updatedAt", FieldValue.serverTimestamp());
    emitCall(token, callId, "failed", "relay");
  }

  /**
   * Removes the call's listener and any pending timeout; a second call for the same id finds
   * nothing and does nothing.
   */
  private void stop(String callId) {
    ListenerRegistration l = calls.remove(callId);
    if (l != null) l.remove();
    Runnable t = timeouts.remove(callId);
    if (t != null) main.removeCallbacks(t);
  }

  // Detaches the peers listener, call listeners and timeouts without touching the documents.
  void close() {
    if (peersWatch != null) { peersWatch.remove(); peersWatch = null; }
    // Iterates over a copy because stop() removes entries from calls.
    for (String id : new ArrayList<>(calls.keySet())) stop(id);
  }

  /**
   * Every call event goes out as onWakeCall with token, callId and state; a null token becomes
   * empty, and reason is added only when given.
   */
  private void emitCall(String token, String callId, String state, String reason) {
    try {
      JSONObject j = new JSONObject().put("token", token == null ? "" : token).put("callId", callId).put("state", state);
      if (reason != null) j.put("reason", reason);
      reply("onWakeCall", j);
    } catch (JSONException ignored) {}
  }

  // Writes the callee's answer to a call document; needs no WakeClient instance.
  static void respond(Context c, String callId, String state) {
    // Only answered, declined and missed are accepted, with the same call id pattern as cancel().
    if (callId == null || !callId.matches("[A-Za-z0-9]{10,40}") || !java.util.Arrays.asList("answered", "declined", "missed").contains(state)) return;
    // Because it is static and needs no instance, it initializes the default Firebase app itself
    // when none exists.
    if (FirebaseApp.getApps(c).isEmpty()) FirebaseApp.initializeApp(c);
    if (user() == null) return;
    FirebaseFirestore.getInstance().collection("wakeCalls").document(callId).update("state", state, "updatedAt", FieldValue.serverTimestamp());
  }
}
