package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

/** Stands in for Sign in with Google's account-picker request option (googleid library). */
public class GetGoogleIdOption extends CredentialOption {
    /**
     * Every setter ignores its value, which the library's option keeps.
     */
    public static class Builder {
        public Builder setFilterByAuthorizedAccounts(boolean filter) { return this; }
        public Builder setServerClientId(String clientId) { return this; }
        public Builder setAutoSelectEnabled(boolean enabled) { return this; }
        public Builder setNonce(String nonce) { return this; }
        public GetGoogleIdOption build() { return new GetGoogleIdOption(); }
    }
}
