package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** Stands in for Firebase Cloud Messaging's message: its data pairs, made with the Builder as the host delivering a push would. */
public class RemoteMessage {
    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) { this.data = data; }

    public Map<String, String> getData() { return data; }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {}

        public Builder setData(Map<String, String> values) { data.clear(); data.putAll(values); return this; }

        public RemoteMessage build() { return new RemoteMessage(new HashMap<>(data)); }
    }
}
