package androidx.credentials.exceptions;

/** Stands in for androidx.credentials' error when the user cancels the request. */
public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message); }
}
