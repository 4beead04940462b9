package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's snapshot metadata: the replacement's writes are the server's at once. */
public class SnapshotMetadata {
    public boolean hasPendingWrites() { return false; }
    public boolean isFromCache() { return false; }
}
