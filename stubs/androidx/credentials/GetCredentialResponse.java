package androidx.credentials;

/** Stands in for androidx.credentials' credential response. */
public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) { this.credential = credential; }

    public Credential getCredential() { return credential; }
}
