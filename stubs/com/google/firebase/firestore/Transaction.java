/*
 * Reads may follow writes here, unlike Firestore, which throws when a transaction reads after
 * writing.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for Cloud Firestore's transaction: reads note each document's version, writes wait for the commit. */
public class Transaction {
    public interface Function<T> { T apply(Transaction transaction) throws FirebaseFirestoreException; }

    private final FirebaseFirestore db;
    final Map<String, Long> reads = new HashMap<>();
    final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    Transaction(FirebaseFirestore db) { this.db = db; }

    public DocumentSnapshot get(DocumentReference reference) throws FirebaseFirestoreException {
        synchronized (db) {
            reads.put(reference.path, db.version(reference.path));
            return db.read(reference.path);
        }
    }

    public Transaction set(DocumentReference reference, Map<String, Object> data) { writes.put(reference.path, data); return this; }
}
