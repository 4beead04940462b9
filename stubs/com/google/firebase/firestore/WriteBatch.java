package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Cloud Firestore's write batch: all its writes are applied at once on commit. */
public class WriteBatch {
    private final FirebaseFirestore db;
    private final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    public WriteBatch set(DocumentReference reference, Map<String, Object> data) { writes.put(reference.path, data); return this; }

    public WriteBatch delete(DocumentReference reference) { writes.put(reference.path, null); return this; }

    public Task<Void> commit() { db.write(writes); return Tasks.forResult(null); }
}
