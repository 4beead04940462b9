package androidx.credentials;

/** Stands in for androidx.credentials' credential request. */
public class GetCredentialRequest {
    public static class Builder {
        /**
         * Drops the option; the library's request keeps it.
         */
        public Builder addCredentialOption(CredentialOption option) { return this; }
        public GetCredentialRequest build() { return new GetCredentialRequest(); }
    }
}
