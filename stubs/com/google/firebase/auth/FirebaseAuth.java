package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stands in for Firebase Authentication: a local account service. A credential's ID token (an
 * unsigned JWT from the Google or Apple stand-in) names the account; its uid is derived from
 * provider and subject, so the same account always gets the same uid. Auth-state listeners run on
 * the main looper, at registration and after each sign-in, sign-out or deletion.
 */
public class FirebaseAuth {
    public interface AuthStateListener { void onAuthStateChanged(FirebaseAuth auth); }

    private static final FirebaseAuth instance = new FirebaseAuth();
    // Accounts that exist on the "server", by uid; deleting a user removes it here.
    static final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser current;

    public static FirebaseAuth getInstance() { FirebaseApp.getInstance(); return instance; }

    public FirebaseUser getCurrentUser() { return current; }

    public void addAuthStateListener(AuthStateListener listener) { listeners.add(listener); notify(listener); }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = account(credential);
        if (user == null) return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed."));
        changed(user);
        return Tasks.forResult(() -> user);
    }

    // The account the credential's token names (made on first use), or null for a malformed token.
    static FirebaseUser account(AuthCredential credential) {
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(credential.idToken.split("\\.")[1]), StandardCharsets.UTF_8));
            String subject = claims.getString("sub"), email = claims.optString("email", null), name = claims.optString("name", null);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((credential.provider + ":" + subject).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) uid.append(String.format("%02x", digest[i]));
            return accounts.computeIfAbsent(uid.toString(), id -> new FirebaseUser(id, credential.provider, name, email));
        } catch (Exception e) { return null; }
    }

    public void signOut() { changed(null); }

    void changed(FirebaseUser user) {
        current = user;
        for (AuthStateListener listener : listeners) notify(listener);
    }

    private void notify(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> { if (listeners.contains(listener)) listener.onAuthStateChanged(this); });
    }
}
