package com.google.firebase.auth;

/** Stands in for Firebase Authentication's error for a user that no longer exists or does not match. */
public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String code, String message) { super(code, message); }
}
