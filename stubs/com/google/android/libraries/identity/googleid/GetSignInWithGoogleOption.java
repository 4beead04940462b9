package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Stands in for Sign in with Google's button-flow request option (googleid library). */
public class GetSignInWithGoogleOption extends CredentialOption {
    public static class Builder {
        public Builder(String serverClientId) {}
        public Builder setNonce(String nonce) { return this; }
        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
    }
}
