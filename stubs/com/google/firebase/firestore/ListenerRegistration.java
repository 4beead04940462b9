package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's listener handle. */
public interface ListenerRegistration {
    void remove();
}
