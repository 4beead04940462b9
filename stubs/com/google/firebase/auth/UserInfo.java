package com.google.firebase.auth;

/** Stands in for Firebase Authentication's provider entry of a user. */
public interface UserInfo {
    String getProviderId();
}
