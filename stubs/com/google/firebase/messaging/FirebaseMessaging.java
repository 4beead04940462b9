package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for Firebase Cloud Messaging's client: one push token per install, the auto-init
 * flag, and the topic subscriptions kept in {@link #topics}. Delivery is the host's part: it calls
 * the messaging service's onMessageReceived.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    public static final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());
    private final String token = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
    private volatile boolean autoInit;

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }

    public boolean isAutoInitEnabled() { return autoInit; }

    public Task<String> getToken() { return Tasks.forResult(token); }

    public Task<Void> subscribeToTopic(String topic) { topics.add(topic); return Tasks.forResult(null); }

    public Task<Void> unsubscribeFromTopic(String topic) { topics.remove(topic); return Tasks.forResult(null); }
}
