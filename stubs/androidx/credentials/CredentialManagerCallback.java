package androidx.credentials;

/** Stands in for androidx.credentials' result callback. */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);
    void onError(E e);
}
