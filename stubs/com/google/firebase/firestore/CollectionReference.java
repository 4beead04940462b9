/*
 * Collection handle over the in-memory store; get() completes at once instead of after a server
 * round trip.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/** Stands in for Cloud Firestore's collection reference (see FirebaseFirestore). */
public class CollectionReference {
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public DocumentReference document(String id) { return new DocumentReference(db, path + "/" + id); }

    // A new document with a random 20-character id, as Firestore makes them.
    public DocumentReference document() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return document(id.toString());
    }

    public Task<QuerySnapshot> get() { return Tasks.forResult(db.query(path)); }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) { return db.listen(path, true, listener); }
}
