package com.google.firebase.auth;

/** Stands in for Firebase Authentication's ID token result. */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) { this.token = token; }

    public String getToken() { return token; }
}
