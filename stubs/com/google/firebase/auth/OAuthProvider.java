/*
 * The raw nonce is ignored, unlike Firebase, which verifies it.
 */
package com.google.firebase.auth;

/** Stands in for Firebase Authentication's generic OAuth provider (used for apple.com). */
public class OAuthProvider {
    public static CredentialBuilder newCredentialBuilder(String providerId) { return new CredentialBuilder(providerId); }

    public static class CredentialBuilder {
        private final String provider;
        private String idToken;

        CredentialBuilder(String provider) { this.provider = provider; }

        public CredentialBuilder setIdTokenWithRawNonce(String idToken, String rawNonce) { this.idToken = idToken; return this; }

        public AuthCredential build() { return new AuthCredential(provider, idToken); }
    }
}
