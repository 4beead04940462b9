package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's field sentinels; the server timestamp becomes the write time. */
public abstract class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue() {};

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
