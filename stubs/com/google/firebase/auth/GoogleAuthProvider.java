package com.google.firebase.auth;

/** Stands in for Firebase Authentication's Google provider. */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) { return new AuthCredential("google.com", idToken); }
}
