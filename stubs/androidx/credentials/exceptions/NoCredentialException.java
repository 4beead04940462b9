package androidx.credentials.exceptions;

/** Stands in for androidx.credentials' error when no account is available. */
public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) { super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message); }
}
