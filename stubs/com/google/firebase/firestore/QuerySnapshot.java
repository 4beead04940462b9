package com.google.firebase.firestore;

import java.util.List;

/** Stands in for Cloud Firestore's query result (see FirebaseFirestore). */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

    public List<DocumentSnapshot> getDocuments() { return documents; }
}
