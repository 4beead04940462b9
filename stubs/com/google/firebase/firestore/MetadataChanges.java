package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's metadata option of a listener. */
public enum MetadataChanges { EXCLUDE, INCLUDE }
