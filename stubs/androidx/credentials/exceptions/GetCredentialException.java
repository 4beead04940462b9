package androidx.credentials.exceptions;

/** Stands in for androidx.credentials' request error with its type. */
public abstract class GetCredentialException extends Exception {
    private final String type;

    GetCredentialException(String type, String message) { super(message); this.type = type; }

    public String getType() { return type; }
}
