/*
 * All data lives in one process-wide instance, so nothing outlives the process, unlike Firestore,
 * which keeps documents on its server.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for Cloud Firestore (client and server): an in-memory document store by path, with
 * subcollections, server timestamps resolved at write time, transactions that re-run when a
 * document they read changed meanwhile, atomic batches, and snapshot listeners that fire on the
 * main looper at registration and after each change. Every write is at once the server's, so
 * snapshots never have pending writes and never come from cache.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, Long> versions = new HashMap<>();
    private long clock;
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "firestore-transactions"); t.setDaemon(true); return t; });

    static {
        // The store starts with one seeded document, unlike a new Firestore database, which is
        // empty.
        Map<String, Object> endpoint = new HashMap<>();
        endpoint.put("url", "https://wake-relay.workers.dev");
        instance.documents.put("wakeConfig/endpoint", endpoint);
    }

    private static final class Watch {
        final String path; final boolean collection; final EventListener<Object> listener;
        volatile boolean removed;
        Watch(String path, boolean collection, EventListener<Object> listener) { this.path = path; this.collection = collection; this.listener = listener; }
    }

    public static FirebaseFirestore getInstance() { FirebaseApp.getInstance(); return instance; }

    /**
     * Segment counts are not checked here, unlike Firestore, which throws for a collection path
     * with an even count or a document path with an odd one.
     */
    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    public DocumentReference document(String path) { return new DocumentReference(this, path); }

    public WriteBatch batch() { return new WriteBatch(this); }

    public Task<Void> waitForPendingWrites() { return Tasks.forResult(null); }

    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                for (int attempt = 0; attempt < 5; attempt++) {
                    Transaction transaction = new Transaction(this);
                    T result = function.apply(transaction);
                    synchronized (this) {
                        if (transaction.reads.entrySet().stream().allMatch(e -> version(e.getKey()) == e.getValue())) {
                            write(transaction.writes);
                            source.setResult(result);
                            return;
                        }
                    }
                }
                throw new FirebaseFirestoreException("Transaction failed all retries.", FirebaseFirestoreException.Code.ABORTED);
            } catch (Exception e) { source.setException(e); }
        });
        return source.getTask();
    }

    synchronized long version(String path) { return versions.getOrDefault(path, 0L); }

    synchronized DocumentSnapshot read(String path) { return new DocumentSnapshot(this, path, documents.get(path)); }

    synchronized QuerySnapshot query(String collection) {
        List<DocumentSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) if (parent(e.getKey()).equals(collection)) list.add(new DocumentSnapshot(this, e.getKey(), e.getValue()));
        return new QuerySnapshot(list);
    }

    static String parent(String path) { int i = path.lastIndexOf('/'); return i < 0 ? "" : path.substring(0, i); }

    // Applies the writes (a null value deletes) at once and tells the listeners concerned.
    synchronized void write(Map<String, Map<String, Object>> writes) {
        Timestamp now = new Timestamp(new Date());
        for (Map.Entry<String, Map<String, Object>> e : writes.entrySet()) {
            versions.put(e.getKey(), ++clock);
            if (e.getValue() == null) { documents.remove(e.getKey()); continue; }
            Map<String, Object> data = new HashMap<>();
            for (Map.Entry<String, Object> f : e.getValue().entrySet()) data.put(f.getKey(), f.getValue() instanceof FieldValue ? now : f.getValue() instanceof Integer ? Long.valueOf((Integer) f.getValue()) : f.getValue());
            documents.put(e.getKey(), data);
        }
        for (Watch w : watches) {
            boolean hit = false;
            for (String path : writes.keySet()) hit |= w.collection ? parent(path).equals(w.path) : path.equals(w.path);
            if (hit) deliver(w);
        }
    }

    synchronized Task<Void> update(String path, Object[] fields) {
        if (!documents.containsKey(path)) return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND));
        Map<String, Object> data = new HashMap<>(documents.get(path));
        for (int i = 0; i + 1 < fields.length; i += 2) data.put((String) fields[i], fields[i + 1]);
        Map<String, Map<String, Object>> writes = new LinkedHashMap<>();
        writes.put(path, data);
        write(writes);
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    ListenerRegistration listen(String path, boolean collection, EventListener<?> listener) {
        Watch w = new Watch(path, collection, (EventListener<Object>) listener);
        watches.add(w);
        deliver(w);
        return () -> { w.removed = true; watches.remove(w); };
    }

    private synchronized void deliver(Watch w) {
        Object snapshot = w.collection ? query(w.path) : read(w.path);
        // Listeners never receive an error, unlike Firestore, which reports failures such as a
        // denied permission through the second argument.
        new Handler(Looper.getMainLooper()).post(() -> { if (!w.removed) w.listener.onEvent(snapshot, null); });
    }
}
