/*
 * Routes incoming push data: messages of type wake and wakeEnd go to WakeRing, and all others are
 * handled as update pushes. A new token is passed to WakeClient, creates the update channel and
 * forces a topic resync.
 */
package com.brivevo.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class AppUpdateMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if ("wake".equals(type) || "wakeEnd".equals(type)) WakeRing.receive(this, data);
        else AppUpdatePush.receive(this, data);
    }

    @Override public void onNewToken(String token) {
        WakeClient.tokenRefreshed(this, token);
        AppUpdateNotifications.channel(this);
        AppUpdatePush.sync(this, true);
    }
}
