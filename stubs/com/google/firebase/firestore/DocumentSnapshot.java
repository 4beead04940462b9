/*
 * Snapshot of one stored field map; null data makes exists() false and every field getter return
 * null.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

/** Stands in for Cloud Firestore's document snapshot (see FirebaseFirestore). */
public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore db, String path, Map<String, Object> data) { this.path = path; this.data = data; }

    public boolean exists() { return data != null; }
    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }
    public SnapshotMetadata getMetadata() { return new SnapshotMetadata(); }

    private Object field(String name) { return data == null ? null : data.get(name); }
    public String getString(String field) { return (String) field(field); }
    public Long getLong(String field) { Number n = (Number) field(field); return n == null ? null : n.longValue(); }
    public Timestamp getTimestamp(String field) { return (Timestamp) field(field); }
}
