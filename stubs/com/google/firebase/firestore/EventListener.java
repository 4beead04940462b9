package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's snapshot listener. */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
