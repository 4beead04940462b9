/*
 * Each task method fails with ERROR_USER_NOT_FOUND once FirebaseAuth.accounts no longer maps this
 * uid to this same object.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Stands in for Firebase Authentication's signed-in user (see FirebaseAuth). */
public class FirebaseUser implements UserInfo {
    private final String uid, provider, name, email;

    FirebaseUser(String uid, String provider, String name, String email) { this.uid = uid; this.provider = provider; this.name = name; this.email = email; }

    public String getUid() { return uid; }
    public String getDisplayName() { return name; }
    public String getEmail() { return email; }
    @Override public String getProviderId() { return "firebase"; }
    public List<? extends UserInfo> getProviderData() { return Collections.singletonList((UserInfo) () -> provider); }

    private boolean exists() { return FirebaseAuth.accounts.get(uid) == this; }

    private static <T> Task<T> gone() { return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")); }

    // An unsigned JWT naming this user, valid for an hour.
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored, and the token has alg none and an empty signature, unlike
        // Firebase, whose ID tokens are signed by Google.
        if (!exists()) return gone();
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject().put("iss", "local").put("sub", uid).put("user_id", uid).put("iat", now).put("exp", now + 3600);
            if (email != null) claims.put("email", email);
            if (name != null) claims.put("name", name);
            Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
            String token = b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            return Tasks.forResult(new GetTokenResult(token));
        } catch (Exception e) { return Tasks.forException(e); }
    }

    // Succeeds only when the credential names this same account.
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!exists()) return gone();
        FirebaseUser named = FirebaseAuth.account(credential);
        if (named == this) return Tasks.forResult(null);
        return Tasks.forException(named == null ? new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.") : new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The supplied credentials do not correspond to the previously signed in user."));
    }

    public Task<Void> delete() {
        // This never asks for a recent sign-in, unlike Firebase.
        if (!exists()) return gone();
        FirebaseAuth.accounts.remove(uid);
        if (FirebaseAuth.getInstance().getCurrentUser() == this) FirebaseAuth.getInstance().changed(null);
        return Tasks.forResult(null);
    }

    public Task<Void> reload() { return exists() ? Tasks.forResult(null) : gone(); }
}
