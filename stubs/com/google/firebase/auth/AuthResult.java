package com.google.firebase.auth;

/** Stands in for Firebase Authentication's sign-in result. */
public interface AuthResult {
    FirebaseUser getUser();
}
