/*
 * Uploads the signed-in user's queued local payload to a single Firestore document inside a
 * transaction. The payload is three-way merged with the stored one and stamped with an operation
 * id, so a retried upload is not applied twice. State lives in the "cloud_sync" preferences under
 * keys prefixed by the user id: the pending input, its operation id, the merge base and the
 * acknowledged result. The static uploading flag stops a second run from starting while a
 * transaction is in flight. The job reschedules itself through jobFinished whenever it has to wait
 * or fails.
 */
package com.brivevo.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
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

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudSyncJobService extends JobService {
    private static final int JOB = 8021;
    /**
     * Set by onStopJob; once it is true, callbacks skip jobFinished and the transaction aborts on
     * its next attempt.
     */
    private boolean stopped;
    static volatile boolean uploading;

    /**
     * Returns early when a job with this id is already pending, so repeated calls neither replace
     * nor postpone it.
     */
    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            for (JobInfo existing : scheduler.getAllPendingJobs()) if (existing.getId() == JOB) return;
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, CloudSyncJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setMinimumLatency(1000).setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        // Another upload is running, so the job stays alive and asks to be rescheduled one second
        // later instead of starting a second transaction.
        if (uploading) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!stopped) jobFinished(parameters, true);
            }, 1000);
            return true;
        }
        try {
            if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            if (user == null) return false;
            String uid = user.getUid(), prefix = uid + "_";
            SharedPreferences prefs = getSharedPreferences("cloud_sync", MODE_PRIVATE);
            String input = prefs.getString(prefix + "pending", "");
            // Nothing queued, or a cloud deletion is pending: no upload.
            if (input.isEmpty() || prefs.getBoolean(prefix + "deletePending", false)) return false;
            // When CloudSyncController.retryLive() returns true, the upload waits and is retried
            // the same way.
            boolean reconcile = CloudSyncController.retryLive();
            if (reconcile) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!stopped) jobFinished(parameters, true);
                }, 1000);
                return true;
            }
            uploading = true;
            // The id is stored before the transaction and reused on every retry. An upload that
            // committed but whose result never arrived is then detected by applied() instead of
            // being merged again.
            String stored = prefs.getString(prefix + "op", "");
            final String operation = stored.isEmpty() ? CloudPayloadMerge.nextOperation(prefs) : stored;
            if (stored.isEmpty()) prefs.edit().putString(prefix + "op", operation).commit();
            final String base = prefs.getString(prefix + "basePayload",
                    prefs.getString(prefix + "ackPayload", CloudPayloadMerge.EMPTY));
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            DocumentReference reference = firestore.document("users/" + uid + "/brivevo/state");
            firestore.runTransaction(transaction -> {
                // Checked on every attempt, because Firestore may run this function more than
                // once; a stop, a user switch or a pending deletion aborts without writing.
                if (stopped || auth.getCurrentUser() == null || !uid.equals(auth.getCurrentUser().getUid()) || prefs.getBoolean(prefix + "deletePending", false)) {
                    throw new FirebaseFirestoreException("session changed", FirebaseFirestoreException.Code.ABORTED);
                }
                try {
                    DocumentSnapshot snapshot = transaction.get(reference);
                    Long found = snapshot.getLong("revision");
                    // A missing document reads as revision 0 with a null payload, which merge
                    // treats as EMPTY.
                    long revision = found == null ? 0L : found;
                    String remote = snapshot.getString("payload");
                    if (CloudPayloadMerge.applied(remote, operation)) {
                        return new JSONObject().put("revision", revision).put("payload", remote);
                    }
                    long next = revision + 1L;
                    String payload = CloudPayloadMerge.record(CloudPayloadMerge.merge(base, input, remote), remote, operation);
                    // The size is measured in UTF-8 bytes; an oversized payload aborts the
                    // transaction and ends in the failure listener.
                    if (payload.getBytes(StandardCharsets.UTF_8).length > 750000) {
                        throw new FirebaseFirestoreException("payload too large", FirebaseFirestoreException.Code.INVALID_ARGUMENT);
                    }
                    Map<String, Object> update = new HashMap<>();
                    update.put("payload", payload);
                    update.put("revision", next);
                    update.put("updatedAt", FieldValue.serverTimestamp());
                    update.put("device", prefs.getString("device", "background"));
                    transaction.set(reference, update);
                    return new JSONObject().put("revision", next).put("payload", payload);
                } catch (JSONException exception) {
                    throw new FirebaseFirestoreException("invalid payload", FirebaseFirestoreException.Code.INVALID_ARGUMENT, exception);
                }
            }).addOnSuccessListener(result -> {
                uploading = false;
                boolean more = false;
                // Results are saved only if the same user is still signed in and no deletion is
                // pending; otherwise they are dropped.
                if (auth.getCurrentUser() != null && uid.equals(auth.getCurrentUser().getUid()) && !prefs.getBoolean(prefix + "deletePending", false)) {
                    long revision = result.optLong("revision");
                    SharedPreferences.Editor editor = prefs.edit()
                            .putString(prefix + "ackPayload", result.optString("payload"))
                            .putString(prefix + "ackInput", input)
                            .putLong(prefix + "ackRevision", revision)
                            .putLong(prefix + "lastSync", System.currentTimeMillis());
                    String currentInput = prefs.getString(prefix + "pending", "");
                    // If nothing new was queued, the queue, its id and its base are cleared, and
                    // the committed revision becomes the new base.
                    if (currentInput.equals(input) && operation.equals(prefs.getString(prefix + "op", ""))) {
                        editor.remove(prefix + "pending").remove(prefix + "op").remove(prefix + "basePayload")
                                .putLong(prefix + "base", revision);
                    } else if (!currentInput.isEmpty()) {
                        // The input or its id changed during the upload, so the job asks to run
                        // again.
                        more = true;
                        // The input snapshot we just uploaded is now the safe acknowledged base.
                        editor.putString(prefix + "basePayload", currentInput.equals(input) ? base : input)
                                .putLong(prefix + "base", revision);
                    }
                    editor.commit();
                }
                CloudSyncController.retryLive();
                // After a stop, jobFinished is skipped, because onStopJob already returned true.
                if (!stopped) jobFinished(parameters, more);
            }).addOnFailureListener(exception -> {
                uploading = false;
                CloudSyncController.retryLive();
                // Any failure, including an abort, asks for a reschedule with the exponential
                // backoff set in schedule.
                if (!stopped) jobFinished(parameters, true);
            });
            return true;
        } catch (Exception ignored) {
            // Resetting the flag here keeps a synchronous error from blocking later runs.
            uploading = false;
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        return true;
    }
}
