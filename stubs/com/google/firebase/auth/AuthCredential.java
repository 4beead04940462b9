package com.google.firebase.auth;

/** Stands in for Firebase Authentication's credential: a provider and the ID token it issued. */
public class AuthCredential {
    final String provider, idToken;

    AuthCredential(String provider, String idToken) { this.provider = provider; this.idToken = idToken == null ? "" : idToken; }
}
