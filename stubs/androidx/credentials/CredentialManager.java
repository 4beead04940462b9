package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stands in for androidx.credentials' CredentialManager with the Google account provider behind
 * it: a request yields a Google ID token credential (an unsigned JWT) for the local account
 * {@link #account}, or ends as cancelled by the user when that is null or the signal was cancelled.
 */
public class CredentialManager {
    // The account the next request hands out; set only from tests.
    public static volatile String account = "reader@example.com";

    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String email = account;
        executor.execute(() -> {
            if (email == null || (signal != null && signal.isCanceled())) { callback.onError(new GetCredentialCancellationException("activity is cancelled by the user.")); return; }
            try {
                JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", email).put("email", email).put("name", email.split("@")[0]);
                Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
                Bundle data = new Bundle();
                data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".");
                callback.onResult(new GetCredentialResponse(new CustomCredential("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data)));
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
