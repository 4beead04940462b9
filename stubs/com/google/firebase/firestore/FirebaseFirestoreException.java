/*
 * Carries only five status codes, fewer than Firestore's full set.
 */
package com.google.firebase.firestore;

/** Stands in for Cloud Firestore's error with its status code. */
public class FirebaseFirestoreException extends Exception {
    public enum Code { ABORTED, INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, FAILED_PRECONDITION }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) { this(message, code, null); }

    public FirebaseFirestoreException(String message, Code code, Throwable cause) { super(message, cause); this.code = code; }

    public Code getCode() { return code; }
}
