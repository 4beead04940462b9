package com.google.firebase.auth;

/** Stands in for Firebase Authentication's error with its ERROR_* code. */
public class FirebaseAuthException extends Exception {
    private final String code;

    public FirebaseAuthException(String code, String message) { super(message); this.code = code; }

    public String getErrorCode() { return code; }
}
