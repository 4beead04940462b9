/*
 * Keeps one signed-in user's backup payload in step with a single Firestore document and reports
 * the state to the WebView as JSON. Firebase auth changes reach accountChanged, which resets the
 * per-account fields, reloads that account's journal from SharedPreferences and attaches a
 * snapshot listener. push journals a local payload, and flush merges it into the stored document
 * inside a transaction tagged with an operation id. A generation counter, checked with the uid and
 * the current user in active, makes callbacks from an earlier account, session or deletion do
 * nothing. Sign-in, sign-out and account deletion share the loginBusy and deleteBusy flags, and
 * emit sends each state change to window.onNativeCloud.
 */
package com.brivevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Transaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudSyncController {
    /**
     * Most recently constructed controller, cleared by destroy only if it is still this one;
     * volatile so retryLive sees it from any thread.
     */
    private static volatile CloudSyncController live;
    /**
     * Lets code holding no reference request a retry; returns false when no controller exists or
     * the live one is already closed.
     */
    static boolean retryLive() { CloudSyncController c = live; if (c == null || c.closed) return false; c.retry(); return true; }
    private final Activity activity;
    private final WebView web;
    private final SharedPreferences prefs;
    /**
     * Work is posted here so that state changes and WebView calls run on the main looper; destroy
     * drops every callback still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final FirebaseAuth auth;
    private final FirebaseFirestore db;
    /**
     * Snapshot listener for the current owner's document; it is removed and replaced on each
     * account reset, deletion and removal.
     */
    private ListenerRegistration listener;
    /**
     * Cancellation handle for the credential request in progress, shared by signIn and
     * deleteAccount and cancelled by signOut and destroy.
     */
    private CancellationSignal signInSignal;
    /**
     * Per-installation id, written into every document this device stores.
     */
    private final String device;
    /**
     * pending is the unsent local payload, remote the last server payload, and pendingBaseline the
     * base passed to CloudPayloadMerge.merge with the local and stored payloads.
     */
    private volatile String uid = "", status = "signedOut", error = "", pending = "", remote = "", pendingBaseline = "{\"format\":\"mushafi-backup\",\"version\":1,\"data\":{}}";
    /**
     * generation goes up on every account reset, sign-out, deletion, remote removal and destroy;
     * async callbacks capture it and stop if it has moved on.
     */
    private volatile long remoteRevision = 0, pendingBase = 0, lastSync = 0, generation = 0;
    private volatile boolean initialized = false, writing = false, loginBusy = false, closed = false, deleteBusy = false, deletionSucceeded = false, accountRemoved = false;
    private volatile String deleteError = "";

    public CloudSyncController(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Set first so retryLive can reach this instance as soon as it exists.
        live = this;
        prefs = activity.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE);
        String saved = prefs.getString("device", null);
        // Generated once and committed synchronously, so the same id is on disk before any write
        // can carry it.
        if (saved == null) { saved = UUID.randomUUID().toString(); prefs.edit().putString("device", saved).commit(); }
        device = saved;
        // Initializes Firebase only when no app has been set up yet.
        if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity);
        auth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();
        // Firebase calls an auth-state listener once when it is registered, so the first account
        // setup also arrives through accountChanged.
        auth.addAuthStateListener(authListener);
    }

    /**
     * Prefixes per-account keys with the uid, so accounts never share a journal; uid "abc" with
     * suffix "pending" gives "abc_pending".
     */
    private String key(String suffix) { return uid + "_" + suffix; }
    /**
     * True only while not closed, the captured token still equals generation, and owner is both
     * the tracked uid and the signed-in Firebase user.
     */
    private boolean active(String owner, long token) { return !closed && generation == token && uid.equals(owner) && auth.getCurrentUser() != null && owner.equals(auth.getCurrentUser().getUid()); }

    private void accountChanged() { accountChanged(false); }

    /**
     * Rebuilds all sync state for the signed-in user; forceReset rebuilds even when the uid is
     * unchanged, and nothing happens while a deletion is running.
     */
    private void accountChanged(boolean forceReset) {
        if (deleteBusy) return;
        FirebaseUser user = auth.getCurrentUser();
        String next = user == null ? "" : user.getUid();
        // Same uid just re-emits, except when signed out with a stale status: uid "" with status
        // "error" falls through and resets to "signedOut".
        if (!forceReset && next.equals(uid) && !(next.isEmpty() && !status.equals("signedOut"))) { emit(); return; }
        // Bumping generation before dropping the listener makes the old listener and any
        // transaction in flight ignore their results.
        generation++;
        if (listener != null) { listener.remove(); listener = null; }
        uid = next;
        writing = false; initialized = false; remote = ""; remoteRevision = 0; error = "";
        // Reloads the new account's journal from prefs; signed out gets empty defaults, so nothing
        // from the previous account stays in memory.
        pending = uid.isEmpty() ? "" : prefs.getString(key("pending"), "");
        pendingBase = uid.isEmpty() ? 0 : prefs.getLong(key("base"), 0);
        // Baseline falls back from the saved base payload to the last acknowledged payload, then
        // to an empty backup.
        pendingBaseline = uid.isEmpty() ? "{\"format\":\"mushafi-backup\",\"version\":1,\"data\":{}}" : prefs.getString(key("basePayload"), prefs.getString(key("ackPayload"), "{\"format\":\"mushafi-backup\",\"version\":1,\"data\":{}}"));
        lastSync = uid.isEmpty() ? 0 : prefs.getLong(key("lastSync"), 0);
        // An unsent payload left from an earlier run gets the background job scheduled again.
        if (!pending.isEmpty()) CloudSyncJobService.schedule(activity);
        status = uid.isEmpty() ? "signedOut" : "connecting";
        // A deletion marked as started blocks syncing: the status stays deletionPending and no
        // listener is attached.
        if (!uid.isEmpty() && prefs.getBoolean(key("deletePending"), false)) {
            status = "deletionPending";
            emit();
            return;
        }
        emit();
        if (uid.isEmpty()) return;

        final String owner = uid;
        final long token = generation;
        // MetadataChanges.INCLUDE makes the listener fire again when a cached snapshot is
        // confirmed by the server, not only when the data changes.
        listener = document(owner).addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, failure) -> {
            if (!active(owner, token)) return;
            if (failure != null) { status = "error"; error = explain(failure); emit(); return; }
            // Snapshots carrying local unconfirmed writes are skipped; the transaction's own
            // callbacks handle those.
            if (snapshot == null || snapshot.getMetadata().hasPendingWrites()) return;
            // Cache-only snapshots never count as server state; they show "offline" only until the
            // first server snapshot arrives.
            if (snapshot.getMetadata().isFromCache()) { if (!initialized) { status = "offline"; emit(); } return; }
            // A missing document after this device has seen a revision or synced for this owner
            // means the data was removed elsewhere, so local state is wiped.
            if (!snapshot.exists() && (remoteRevision > 0 || prefs.getLong(owner + "_lastSync", 0) > 0)) { removedOnAnotherDevice(owner); return; }
            initialized = true;
            // remote becomes empty when the document is missing or has no payload field.
            remote = snapshot.exists() && snapshot.getString("payload") != null ? snapshot.getString("payload") : "";
            Long revision = snapshot.getLong("revision");
            remoteRevision = revision == null ? 0 : revision;
            // While a transaction is in flight the snapshot only refreshes remote and revision;
            // the success handler decides what happens to pending.
            if (writing) { status = "syncing"; emit(); return; }
            if (!pending.isEmpty()) {
                // If the server already holds exactly the pending payload the journal is cleared
                // without a write; otherwise it is merged and uploaded.
                if (pending.equals(remote)) acknowledge(); else flush();
                return;
            }
            status = remote.isEmpty() ? "empty" : "ready";
            error = "";
            // lastSync advances only when the server has data, so an empty document never counts
            // as a sync.
            if (!remote.isEmpty()) { lastSync = System.currentTimeMillis(); prefs.edit().putLong(key("lastSync"), lastSync).apply(); }
            emit();
        });
    }

    /**
     * Each user has exactly one state document, at users/{uid}/brivevo/state.
     */
    private DocumentReference document(String owner) { return db.collection("users").document(owner).collection("brivevo").document("state"); }

    /**
     * Runs a Credential Manager request and exchanges the returned ID token with Firebase; on
     * success the state change arrives through authListener, which emits.
     */
    public void signIn() {
        main.post(() -> {
            // Ignores the call while a sign-in or deletion is running, or after destroy.
            if (loginBusy || deleteBusy || closed) return;
            deletionSucceeded = false; accountRemoved = false;
            loginBusy = true; error = ""; emit();
            signInSignal = new CancellationSignal();
            // Nonce made of two concatenated random UUIDs, sent with the request.
            String nonce = UUID.randomUUID().toString() + UUID.randomUUID();
            // The web client id is looked up by resource name at runtime, so a missing resource
            // throws and is caught by the outer handler.
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(activity.getString(activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName())))
                    .setNonce(nonce).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
            // Captures this attempt's signal so the timeout below acts only on this attempt.
            CancellationSignal expected = signInSignal;
            // After 90000 ms (90 seconds) cancels the request and shows an error, but only if
            // loginBusy is still set and no newer attempt replaced the signal.
            main.postDelayed(() -> { if (loginBusy && signInSignal == expected) { expected.cancel(); loginBusy = false; error = "لم تصل استجابة من قوقل. تحقق من الاتصال وخدمات Google Play ثم أعد المحاولة."; emit(); } }, 90000);
            // Delivers the credential callbacks on the main looper.
            Executor executor = command -> main.post(command);
            try {
                CredentialManager.create(activity).getCredentialAsync(activity, request, signInSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onError(GetCredentialException e) {
                        loginBusy = false;
                        // The base message depends on the exception type (empty for a user
                        // cancel), and code(e) is appended to it.
                        error = e instanceof GetCredentialCancellationException ? "" : (e instanceof androidx.credentials.exceptions.NoCredentialException ? "لم يتوفر حساب قوقل. أضف حسابك للجهاز وحدّث خدمات Google Play ثم أعد المحاولة." : "تعذر فتح تسجيل قوقل. تحقق من الاتصال وخدمات Google Play.") + code(e);
                        emit();
                    }
                    @Override public void onResult(GetCredentialResponse response) {
                        try {
                            androidx.credentials.Credential credential = response.getCredential();
                            // Only a Google ID token credential is accepted; anything else throws
                            // and lands in the catch below.
                            if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) throw new IllegalStateException("provider");
                            GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                            AuthCredential firebase = GoogleAuthProvider.getCredential(google.getIdToken(), null);
                            // Only failure is reported here; success resets the account through
                            // authListener.
                            auth.signInWithCredential(firebase).addOnCompleteListener(task -> {
                                loginBusy = false;
                                if (!task.isSuccessful()) { error = "تعذر الدخول بقوقل. تحقق من الاتصال وإعدادات الحساب ثم أعد المحاولة." + code(task.getException()); emit(); }
                            });
                        } catch (Exception e) { loginBusy = false; error = "تعذر قراءة نتيجة تسجيل قوقل. أعد المحاولة."; emit(); }
                    }
                });
            } catch (Exception e) { loginBusy = false; error = "تسجيل قوقل يحتاج خدمات Google Play محدثة على هذا الجهاز."; emit(); }
        });
    }

    /**
     * Journals for whichever uid is tracked at the moment of the call.
     */
    public void push(String payload, long baseRevision) {
        push(payload, baseRevision, uid);
    }

    public void push(String payload, long baseRevision, String owner) { push(payload, baseRevision, owner, null); }

    /**
     * Validates the payload and optional baseline, then journals on the main looper; from another
     * thread it posts and waits up to 5 seconds.
     */
    public void push(String payload, long baseRevision, String owner, String baseline) {
        if (!validPayload(payload) || baseRevision < 0) return;
        if (baseline != null && !baseline.isEmpty() && !validPayload(baseline)) return;
        Runnable journal = () -> {
            // Drops the payload if the account changed, a deletion is running or pending, or the
            // controller is closed.
            if (!uid.equals(owner) || deleteBusy || prefs.getBoolean(key("deletePending"), false) || uid.isEmpty() || closed || auth.getCurrentUser() == null || !uid.equals(auth.getCurrentUser().getUid())) return;
            // Re-pushing the payload already journaled changes nothing.
            if (pending.equals(payload)) return;
            // A baseline is chosen only for a new journal or a newer base revision: the caller's
            // baseline, else remote when baseRevision equals remoteRevision (3 and 3), else the
            // last acknowledged payload, else an empty backup.
            if (pending.isEmpty() || baseRevision > pendingBase) pendingBaseline = baseline != null && !baseline.isEmpty() ? baseline : (baseRevision == remoteRevision && !remote.isEmpty() ? remote : prefs.getString(key("ackPayload"), "{\"format\":\"mushafi-backup\",\"version\":1,\"data\":{}}"));
            pending = payload;
            // pendingBase never moves backward; pushing base 2 onto base 5 keeps 5.
            pendingBase = Math.max(baseRevision, pendingBase);
            // Committed synchronously with a fresh operation id before any upload starts, so the
            // edit survives process death and counts as a new operation.
            prefs.edit().putString(key("pending"), pending).putString(key("op"), CloudPayloadMerge.nextOperation(prefs)).putString(key("basePayload"), pendingBaseline).putLong(key("base"), pendingBase).commit();
            error = "";
            status = "pending";
            CloudSyncJobService.schedule(activity);
            emit();
            // Posted rather than called inline, so flush starts after the current main-looper task
            // finishes.
            main.post(this::flush);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) journal.run();
        else {
            FutureTask<Void> task = new FutureTask<>(journal, null);
            main.post(task);
            // A timeout or failure is ignored; the posted journal may still run afterwards.
            try { task.get(5, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
    }

    /**
     * Rejects null input, payloads larger than 750000 bytes in UTF-8, and anything that fails to
     * parse as a JSON object.
     */
    private boolean validPayload(String payload) {
        try {
            if (payload == null || payload.getBytes("UTF-8").length > 750000) return false;
            JSONObject parsed = new JSONObject(payload);
            // Accepts only an object with format "brivevo-backup", version 1 and an object under
            // "data".
            return parsed.optInt("version") == 1 && parsed.optString("format").equals("brivevo-backup") && parsed.optJSONObject("data") != null;
        } catch (Exception e) { return false; }
    }

    /**
     * Uploads only when a server snapshot has been seen, nothing is already writing, the
     * background job is not uploading, and no deletion is running or pending.
     */
    private void flush() {
        if (deleteBusy || prefs.getBoolean(key("deletePending"), false) || closed || uid.isEmpty() || pending.isEmpty() || writing || !initialized || CloudSyncJobService.uploading) return;
        final String owner = uid;
        // Copies the inputs so that pushes made during the transaction do not change what this
        // write sends.
        final String input = pending;
        final String baseline = pendingBaseline;
        // Reuses the stored operation id when there is one, so a retry of the same edit keeps its
        // id.
        final String opId = prefs.getString(key("op"), "").isEmpty() ? CloudPayloadMerge.nextOperation(prefs) : prefs.getString(key("op"), "");
        prefs.edit().putString(key("op"), opId).commit(); // Persist before Firestore can commit, so every retry stays idempotent.
        final long token = generation;
        writing = true;
        status = "syncing";
        emit();
        // Firestore may run this function more than once on contention, so it only reads the
        // document and builds the write from the captured values.
        Task<JSONObject> transaction = db.runTransaction((Transaction.Function<JSONObject>) tx -> {
            try {
                // Aborts when the session changed or a deletion began since flush started.
                if (!active(owner, token) || prefs.getBoolean(owner + "_deletePending", false)) throw new FirebaseFirestoreException("session changed", FirebaseFirestoreException.Code.ABORTED);
                DocumentReference ref = document(owner);
                DocumentSnapshot snapshot = tx.get(ref);
                Long stored = snapshot.getLong("revision");
                long current = stored == null ? 0 : stored;
                String storedPayload = snapshot.getString("payload");
                // If the stored payload already records this opId, the earlier commit went
                // through; its revision and payload are returned with no second write.
                if (CloudPayloadMerge.applied(storedPayload, opId)) return new JSONObject().put("revision", current).put("payload", storedPayload);
                long next = current + 1;
                // Merges the local edit onto the stored payload using the baseline, then records
                // opId in the result.
                String payload = CloudPayloadMerge.record(CloudPayloadMerge.merge(baseline, input, storedPayload), storedPayload, opId);
                // The merged result is checked again, so a merge that grows past the size limit
                // fails with INVALID_ARGUMENT.
                if (!validPayload(payload)) throw new FirebaseFirestoreException("payload too large", FirebaseFirestoreException.Code.INVALID_ARGUMENT);
                Map<String, Object> value = new HashMap<>();
                value.put("payload", payload);
                value.put("revision", next);
                // updatedAt is set by the server clock, not the device clock.
                value.put("updatedAt", FieldValue.serverTimestamp());
                value.put("device", device);
                tx.set(ref, value);
                return new JSONObject().put("revision", next).put("payload", payload);
            } catch (JSONException e) { throw new FirebaseFirestoreException("invalid payload", FirebaseFirestoreException.Code.INVALID_ARGUMENT, e); }
        });

        transaction.addOnSuccessListener(result -> {
            // Results from an earlier account or generation are dropped.
            if (!active(owner, token)) return;
            writing = false;
            long committed = result.optLong("revision");
            String committedPayload = result.optString("payload");
            lastSync = System.currentTimeMillis();
            // Stores the acknowledged revision, the payload and the input it came from, which
            // matchesAck and snapshot read back.
            prefs.edit().putLong(key("ackRevision"), committed).putString(key("ackPayload"), committedPayload).putString(key("ackInput"), input).putLong(key("lastSync"), lastSync).commit();
            // remote moves forward only; the listener may already have seen a later revision than
            // this commit.
            if (remoteRevision <= committed) { remote = committedPayload; remoteRevision = committed; }
            // A push during the write changes pending or rotates the op id; the journal then
            // stays, based on this commit, so the next flush merges the newer edit.
            if (!pending.equals(input) || !opId.equals(prefs.getString(key("op"), ""))) {
                pendingBase = committed;
                // If pending text is unchanged but the op id rotated, the old baseline is kept;
                // otherwise the input just sent becomes the base for the newer pending edit.
                pendingBaseline = pending.equals(input) ? baseline : input;
                prefs.edit().putLong(key("base"), committed).putString(key("basePayload"), pendingBaseline).commit();
                status = "pending";
            } else {
                // Nothing newer arrived: the journal is cleared and the committed state becomes
                // the base.
                pending = ""; pendingBase = remoteRevision; pendingBaseline = remote;
                prefs.edit().remove(key("pending")).remove(key("op")).remove(key("basePayload")).putLong(key("base"), pendingBase).commit();
                status = "synced"; error = "";
            }
            emit();
            // Uploads straight away any edit that arrived during the write.
            if (!pending.isEmpty()) flush();
        }).addOnFailureListener(exception -> {
            // Failure of a stale write is ignored, so it cannot disturb a newer session.
            if (!active(owner, token)) return;
            writing = false;
            status = "error";
            error = explain(exception);
            CloudSyncJobService.schedule(activity);
            // The background job is scheduled and an in-process retry runs after 10000 ms, only if
            // the session is the same and something is still pending.
            main.postDelayed(() -> { if (active(owner, token) && !pending.isEmpty()) retry(); }, 10000);
            emit();
        });
    }

    /**
     * Clears the journal when the server already holds exactly the pending payload, recording the
     * server state as acknowledged without a write.
     */
    private void acknowledge() {
        String acknowledgedInput = pending;
        pending = "";
        pendingBase = remoteRevision;
        pendingBaseline = remote;
        lastSync = System.currentTimeMillis();
        prefs.edit().remove(key("pending")).remove(key("op")).remove(key("basePayload")).putLong(key("base"), remoteRevision).putLong(key("lastSync"), lastSync).putLong(key("ackRevision"), remoteRevision).putString(key("ackPayload"), remote).putString(key("ackInput"), acknowledgedInput).commit();
        status = "synced"; error = ""; emit();
    }

    /**
     * Rebuilds sync state for the current user, and also reloads the user so that an account
     * disabled or deleted on the server is noticed.
     */
    public void retry() {
        main.post(() -> {
            if (deleteBusy || prefs.getBoolean(key("deletePending"), false) || uid.isEmpty() || closed) return;
            FirebaseUser user = auth.getCurrentUser();
            // FirebaseAuthInvalidUserException from reload signs out locally and marks the account
            // as removed.
            if (user != null) user.reload().addOnFailureListener(e -> { if (e instanceof FirebaseAuthInvalidUserException) { accountRemoved = true; auth.signOut(); accountChanged(true); } });
            // With a write in flight only the state is re-emitted, so the transaction is not
            // abandoned by a reset.
            if (writing) emit();
            else accountChanged(true);
        });
    }

    public void resolve(boolean keepLocal) {
        resolve(keepLocal, uid);
    }

    /**
     * keepLocal uploads the journal through flush; otherwise the local edit is dropped and the
     * state shown is the server's.
     */
    public void resolve(boolean keepLocal, String owner) {
        main.post(() -> {
            // Acts only for the owner the caller expected, and only after a server snapshot has
            // been seen.
            if (!uid.equals(owner) || deleteBusy || prefs.getBoolean(key("deletePending"), false) || uid.isEmpty() || !initialized) return;
            error = "";
            if (keepLocal) flush();
            else {
                pending = "";
                pendingBase = remoteRevision;
                // pendingBase takes the server revision, so a later push starts from it.
                prefs.edit().remove(key("pending")).putLong(key("base"), remoteRevision).commit();
                status = remote.isEmpty() ? "empty" : "ready";
                emit();
            }
        });
    }

    /**
     * Cancels any credential request, invalidates callbacks, signs out of Firebase, clears
     * KhatmaScheduler and sets enabled to false in PrayerSettings before rescheduling
     * PrayerScheduler.
     */
    public void signOut() {
        main.post(() -> {
            if (deleteBusy) return;
            if (signInSignal != null) signInSignal.cancel();
            generation++;
            auth.signOut();
            // Failures in clearing these schedules are ignored, so sign-out still goes ahead.
            try { KhatmaScheduler.clear(activity); PrayerSettings ps = PrayerSettings.load(activity); ps.json.put("enabled", false); ps.save(activity); PrayerScheduler.schedule(activity); } catch (Exception ignored) {}
            accountChanged();
            // Clears Credential Manager state with empty callbacks; any error there is ignored.
            try { CredentialManager.create(activity).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, command -> main.post(command), new CredentialManagerCallback<Void, ClearCredentialException>() { @Override public void onError(ClearCredentialException e) {} @Override public void onResult(Void result) {} }); } catch (Exception ignored) {}
        });
    }

    /**
     * Handles a document removed elsewhere: wipes every pref of this owner, drops the listener,
     * signs out and sets accountRemoved for the page.
     */
    private void removedOnAnotherDevice(String owner) {
        generation++;
        if (listener != null) { listener.remove(); listener = null; }
        SharedPreferences.Editor edit = prefs.edit();
        // Removes keys by prefix, so "abc_pending" and "abc_lastSync" go but "device" stays.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(owner + "_")) edit.remove(key);
        edit.commit();
        uid = ""; pending = ""; remote = ""; remoteRevision = 0; initialized = false; writing = false;
        accountRemoved = true;
        auth.signOut();
        status = "signedOut";
        try { KhatmaScheduler.clear(activity); PrayerSettings ps = PrayerSettings.load(activity); ps.json.put("enabled", false); ps.save(activity); PrayerScheduler.schedule(activity); } catch (Exception ignored) {}
        emit();
    }

    /**
     * Clears the one-shot deletion and removal flags after the page has shown them; it does not
     * emit.
     */
    public void acknowledgeDeletion() { main.post(() -> { deletionSucceeded = false; accountRemoved = false; if (uid.isEmpty()) status = "signedOut"; }); }

    /**
     * Builds a suffix such as "\n(ERROR_X — message)": auth error code, credential type or class
     * name, with the message cut to 90 characters; null gives "".
     */
    static String code(Exception e) {
        if (e == null) return "";
        String code = e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : e instanceof GetCredentialException ? ((GetCredentialException) e).getType() : e.getClass().getSimpleName();
        String detail = e.getMessage();
        if (detail != null && detail.length() > 90) detail = detail.substring(0, 90);
        return "\n(" + code + (detail != null ? " — " + detail : "") + ")";
    }

    // Sign in with Apple through the web-based flow, then hand the identity
    // token and raw nonce to Firebase.
    public void signInApple() {
        // Uses the same busy guards as signIn, and the same flags are reset before the web flow
        // starts.
        main.post(() -> {
            if (loginBusy || deleteBusy || closed) return;
            deletionSucceeded = false; accountRemoved = false;
            loginBusy = true; error = ""; emit();
            try {
                AppleWebSignIn.start(activity, new AppleWebSignIn.Callback() {
                    @Override public void onToken(String idToken, String rawNonce) {
                        // Builds an apple.com OAuth credential from the returned ID token and raw
                        // nonce.
                        AuthCredential credential = com.google.firebase.auth.OAuthProvider.newCredentialBuilder("apple.com").setIdTokenWithRawNonce(idToken, rawNonce).build();
                        auth.signInWithCredential(credential).addOnCompleteListener(task -> {
                            loginBusy = false;
                            error = task.isSuccessful() ? "" : "تعذر الدخول بحساب Apple. تحقق من الاتصال ثم أعد المحاولة." + code(task.getException());
                            emit();
                        });
                    }
                    @Override public void onCancel() { loginBusy = false; error = ""; emit(); }
                    @Override public void onError(String reason) { loginBusy = false; error = "تعذر الدخول بحساب Apple. تحقق من الاتصال ثم أعد المحاولة.\n(" + reason + ")"; emit(); }
                });
            } catch (Exception e) { loginBusy = false; error = "تعذر الدخول بحساب Apple. تحقق من الاتصال ثم أعد المحاولة." + code(e); emit(); }
        });
    }

    /**
     * True when the linked providers include apple.com but not google.com; deleteAccount uses it
     * to pick which flow to reauthenticate with.
     */
    private boolean appleOnlyUser() {
        FirebaseUser u = auth.getCurrentUser();
        if (u == null) return false;
        boolean apple = false, google = false;
        for (com.google.firebase.auth.UserInfo p : u.getProviderData()) {
            if ("apple.com".equals(p.getProviderId())) apple = true;
            if ("google.com".equals(p.getProviderId())) google = true;
        }
        return apple && !google;
    }

    /**
     * Reauthenticates through the Apple web flow and then erases the account, with the same
     * prelude as deleteAccount.
     */
    private void deleteAppleAccount() {
        main.post(() -> {
            FirebaseUser user = auth.getCurrentUser();
            if (user == null || deleteBusy || loginBusy || closed) return;
            // Bumping generation and removing the listener stops every sync callback during
            // deletion; deleteBusy also makes accountChanged return early.
            deleteBusy = true; deleteError = ""; generation++; writing = false;
            if (listener != null) { listener.remove(); listener = null; }
            status = "deleting"; emit();
            try {
                AppleWebSignIn.start(activity, new AppleWebSignIn.Callback() {
                    @Override public void onToken(String idToken, String rawNonce) {
                        AuthCredential credential = com.google.firebase.auth.OAuthProvider.newCredentialBuilder("apple.com").setIdTokenWithRawNonce(idToken, rawNonce).build();
                        user.reauthenticate(credential).addOnSuccessListener(result -> eraseAccount(user)).addOnFailureListener(e -> deletionFailed("لم يتم حذف الحساب. أكمل التحقق بحساب Apple نفسه ثم أعد المحاولة."));
                    }
                    @Override public void onCancel() { deletionFailed("أُلغي التحقق؛ لم تكتمل عملية الحذف."); }
                    @Override public void onError(String reason) { deletionFailed("لم يتم حذف الحساب. أكمل التحقق بحساب Apple نفسه ثم أعد المحاولة."); }
                });
            } catch (Exception e) { deletionFailed("تعذر بدء التحقق من الحساب. أعد المحاولة لاحقًا."); }
        });
    }

    /**
     * Checks appleOnlyUser before posting, then reauthenticates with a Google ID token before any
     * data is erased.
     */
    public void deleteAccount() {
        if (appleOnlyUser()) { deleteAppleAccount(); return; }
        main.post(() -> {
            FirebaseUser user = auth.getCurrentUser();
            if (user == null || deleteBusy || loginBusy || closed) return;
            deleteBusy = true; deleteError = ""; generation++; writing = false;
            if (listener != null) { listener.remove(); listener = null; }
            status = "deleting"; emit();
            signInSignal = new CancellationSignal();
            try {
                // Lists every account on the device and turns off auto-select, so the user has to
                // pick an account explicitly.
                GetGoogleIdOption option = new GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false).setServerClientId(activity.getString(activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName()))).setAutoSelectEnabled(false).setNonce(UUID.randomUUID().toString() + UUID.randomUUID()).build();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
                CredentialManager.create(activity).getCredentialAsync(activity, request, signInSignal, command -> main.post(command), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onError(GetCredentialException e) { deletionFailed(e instanceof GetCredentialCancellationException ? "أُلغي التحقق؛ لم تكتمل عملية الحذف." : "تعذر فتح التحقق بقوقل. أعد المحاولة مع اتصال بالإنترنت."); }
                    @Override public void onResult(GetCredentialResponse response) {
                        try {
                            androidx.credentials.Credential credential = response.getCredential();
                            if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) throw new IllegalStateException("provider");
                            GoogleIdTokenCredential google = GoogleIdTokenCredential.createFrom(credential.getData());
                            // Reauthentication fails if a different account is chosen, and then
                            // nothing is erased.
                            user.reauthenticate(GoogleAuthProvider.getCredential(google.getIdToken(), null)).addOnSuccessListener(result -> eraseAccount(user)).addOnFailureListener(e -> deletionFailed("لم يتم حذف الحساب. اختر حساب قوقل نفسه للتحقق من الملكية ثم أعد المحاولة."));
                        } catch (Exception e) { deletionFailed("تعذر التحقق من ملكية الحساب. لم يتم الحذف."); }
                    }
                });
            } catch (Exception e) { deletionFailed("تعذر بدء التحقق من الحساب. أعد المحاولة لاحقًا."); }
        });
    }

    /**
     * Challenge data is removed first; the sync document and the user are deleted only after it
     * succeeds.
     */
    private void eraseAccount(FirebaseUser user) {
        ChallengeClient.eraseBeforeAccount(activity, user, () -> eraseCloudAccount(user), () -> deletionFailed("لم تكتمل إزالة بيانات المنافسات. تحقق من الاتصال ثم أعد تأكيد الحذف."));
    }

    /**
     * Order: mark the deletion pending, wait for queued writes, delete the document, record the
     * stage, delete the Firebase user, then wipe local state.
     */
    private void eraseCloudAccount(FirebaseUser user) {
        final String owner = user.getUid();
        // Rechecks that the reauthenticated user is still the tracked, signed-in account.
        if (closed || !owner.equals(uid) || auth.getCurrentUser() == null || !owner.equals(auth.getCurrentUser().getUid())) { deletionFailed("تغيرت جلسة الحساب؛ أعد تأكيد الحذف."); return; }
        // Committed before any cloud step, so push, flush, resolve and accountChanged stay blocked
        // even after a restart if a later step fails.
        prefs.edit().putBoolean(owner + "_deletePending", true).commit();
        db.waitForPendingWrites()
          .addOnSuccessListener(ignored -> document(owner).delete()
            .addOnSuccessListener(unused -> {
                prefs.edit().putString(owner + "_deleteStage", "cloudErased").commit();
                user.delete()
                .addOnSuccessListener(unused2 -> finishAccountDeletion(owner))
                .addOnFailureListener(e -> deletionFailed("حُذفت بيانات المزامنة، ولم يكتمل حذف الحساب. أعد تأكيد الدخول لإكمال الحذف. المزامنة موقوفة لحماية عملية الحذف."));
            })
            .addOnFailureListener(e -> deletionFailed("لم تكتمل إزالة بيانات السحابة. تحقق من الاتصال وقواعد خدمة المزامنة ثم أعد محاولة الحذف.")))
          .addOnFailureListener(e -> deletionFailed("تعذر إنهاء المزامنة قبل الحذف. أعد المحاولة عند توفر الاتصال."));
    }

    /**
     * With the pending mark set, sync stays blocked as deletionPending; otherwise normal sync
     * resumes through accountChanged(true).
     */
    private void deletionFailed(String message) {
        deleteBusy = false; deleteError = message;
        if (!uid.isEmpty() && prefs.getBoolean(key("deletePending"), false)) { status = "deletionPending"; initialized = false; }
        else { accountChanged(true); deleteError = message; }
        emit();
    }

    /**
     * Wipes all of this owner's prefs, sets deletionSucceeded, signs out, and clears schedules and
     * credential state.
     */
    private void finishAccountDeletion(String owner) {
        generation++;
        if (listener != null) { listener.remove(); listener = null; }
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : prefs.getAll().keySet()) if (key.startsWith(owner + "_")) edit.remove(key);
        edit.commit();
        uid = ""; pending = ""; remote = ""; remoteRevision = 0; pendingBase = 0; lastSync = 0; initialized = false; writing = false; deleteBusy = false; deleteError = ""; deletionSucceeded = true; status = "deleted";
        // Sign-out triggers authListener; the accountChanged that follows turns status "deleted"
        // into "signedOut", while deletionSucceeded stays set until acknowledgeDeletion.
        auth.signOut();
        try { KhatmaScheduler.clear(activity); PrayerSettings ps = PrayerSettings.load(activity); ps.json.put("enabled", false); ps.save(activity); PrayerScheduler.schedule(activity); } catch (Exception ignored) {}
        try { CredentialManager.create(activity).clearCredentialStateAsync(new ClearCredentialStateRequest(), null, command -> main.post(command), new CredentialManagerCallback<Void, ClearCredentialException>() { @Override public void onError(ClearCredentialException e) {} @Override public void onResult(Void result) {} }); } catch (Exception ignored) {}
        emit();
    }

    /**
     * Chooses the user message from the Firestore code: PERMISSION_DENIED, then NOT_FOUND or
     * FAILED_PRECONDITION, and a general message for any other exception.
     */
    private String explain(Exception exception) {
        if (exception instanceof FirebaseFirestoreException) {
            FirebaseFirestoreException e = (FirebaseFirestoreException) exception;
            if (e.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) return "تعذر الوصول إلى بيانات حسابك. أعد تسجيل الدخول، وإذا استمرت المشكلة أعد المحاولة لاحقًا.";
            if (e.getCode() == FirebaseFirestoreException.Code.NOT_FOUND || e.getCode() == FirebaseFirestoreException.Code.FAILED_PRECONDITION) return "خدمة المزامنة غير جاهزة الآن. بياناتك محفوظة على جهازك؛ أعد المحاولة لاحقًا.";
        }
        return "تعذرت المزامنة الآن. بياناتك محفوظة على هذا الجهاز وستُعاد المحاولة عند الاتصال.";
    }

    /**
     * Compares against the current Firebase user's last acknowledged payload in prefs, not against
     * the tracked uid, so it holds between reset and reload.
     */
    public boolean matchesAck(String payload) { FirebaseUser user = auth.getCurrentUser(); return user != null && payload != null && payload.equals(prefs.getString(user.getUid() + "_ackPayload", "")); }

    /**
     * Off the main looper it runs itself there and waits up to 5 seconds, returning a connecting
     * placeholder on timeout or failure.
     */
    public String snapshot() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<String> task = new FutureTask<>(this::snapshot);
            main.post(task);
            try { return task.get(5, TimeUnit.SECONDS); } catch (Exception e) { return "{\"status\":\"connecting\",\"uid\":\"\"}"; }
        }
        try {
            FirebaseUser current = auth.getCurrentUser();
            // While a new Firebase user is not yet tracked, only uid and "connecting" are
            // reported, not the previous account's fields.
            if (current != null && !current.getUid().equals(uid)) return new JSONObject().put("uid", current.getUid()).put("status", "connecting").put("initialized", false).toString();
            JSONObject value = new JSONObject()
                    .put("deleteBusy", deleteBusy)
                    .put("deleteError", deleteError)
                    .put("deletionSucceeded", deletionSucceeded)
                    .put("accountRemoved", accountRemoved)
                    .put("deletionPending", !uid.isEmpty() && prefs.getBoolean(key("deletePending"), false))
                    .put("status", status)
                    .put("error", error)
                    .put("revision", remoteRevision)
                    .put("pendingBase", pendingBase)
                    .put("lastSync", lastSync)
                    .put("pending", !pending.isEmpty())
                    .put("initialized", initialized)
                    .put("loginBusy", loginBusy)
                    .put("uid", uid)
                    .put("ackInputPayload", uid.isEmpty() ? "" : prefs.getString(key("ackInput"), ""))
                    .put("ackRevision", uid.isEmpty() ? 0 : prefs.getLong(key("ackRevision"), 0));
            FirebaseUser user = auth.getCurrentUser();
            if (user != null) { value.put("name", user.getDisplayName() == null ? "" : user.getDisplayName()); value.put("email", user.getEmail() == null ? "" : user.getEmail()); }
            // Payload texts are added only when they are not empty.
            if (!remote.isEmpty()) value.put("remotePayload", remote);
            if (!pending.isEmpty()) value.put("pendingPayload", pending);
            return value.toString();
        } catch (Exception e) { return "{}"; }
    }

    /**
     * Builds the snapshot at once but delivers it later on the main looper, only if no account
     * change or destroy happened in between.
     */
    private void emit() {
        if (closed) return;
        String data = snapshot();
        long token = generation;
        // The JSON is inlined as an object literal into the call; window.onNativeCloud is called
        // only if the page defines it.
        main.post(() -> { if (!closed && token == generation) web.evaluateJavascript("window.onNativeCloud&&window.onNativeCloud(" + data + ")", null); });
    }

    /**
     * Marks the controller closed, so every guard and active check fails from here on, then
     * detaches the auth and snapshot listeners.
     */
    public void destroy() {
        closed = true;
        if (live == this) live = null;
        generation++;
        auth.removeAuthStateListener(authListener);
        if (listener != null) listener.remove();
        if (signInSignal != null) signInSignal.cancel();
        // Drops every queued post, including sign-in timeouts and delayed retries.
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Posts to the main looper, so accountChanged never runs on the thread that delivers the auth
     * event.
     */
    private final FirebaseAuth.AuthStateListener authListener = firebaseAuth -> main.post(this::accountChanged);
}
