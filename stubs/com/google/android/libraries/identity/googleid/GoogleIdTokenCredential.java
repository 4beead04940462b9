package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

/** Stands in for Sign in with Google's ID token credential (googleid library). */
public class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private GoogleIdTokenCredential(Bundle data) { super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data); }

    /**
     * Only the ID token is read; the library's credential also gives the display name.
     */
    public static GoogleIdTokenCredential createFrom(Bundle data) {
        if (data.getString(BUNDLE_KEY_ID_TOKEN) == null) throw new IllegalArgumentException("no ID token");
        return new GoogleIdTokenCredential(data);
    }

    public String getIdToken() { return getData().getString(BUNDLE_KEY_ID_TOKEN); }
}
