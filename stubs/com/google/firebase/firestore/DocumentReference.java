/*
 * Document handle whose calls finish at once against the in-memory store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Cloud Firestore's document reference (see FirebaseFirestore). */
public class DocumentReference {
    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String id) { return new CollectionReference(db, path + "/" + id); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(db.read(path)); }

    public Task<Void> set(Map<String, Object> data) { return write(data); }

    /**
     * Field names are stored as given, unlike Firestore, where a dotted name in update reaches a
     * nested field.
     */
    public Task<Void> update(String field, Object value, Object... more) {
        Object[] fields = new Object[more.length + 2];
        fields[0] = field; fields[1] = value;
        System.arraycopy(more, 0, fields, 2, more.length);
        return db.update(path, fields);
    }

    public Task<Void> delete() { return write(null); }

    private Task<Void> write(Map<String, Object> data) {
        Map<String, Map<String, Object>> writes = new LinkedHashMap<>();
        writes.put(path, data);
        db.write(writes);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) { return db.listen(path, false, listener); }

    public ListenerRegistration addSnapshotListener(MetadataChanges changes, EventListener<DocumentSnapshot> listener) { return db.listen(path, false, listener); }
}
