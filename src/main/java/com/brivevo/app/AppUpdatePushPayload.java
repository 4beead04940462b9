/*
 * Builds a release from push data only when kind, packageName and available hold the expected
 * values. The map must have at most 16 entries, no null values and at most 3000 characters across
 * keys and values.
 */
package com.brivevo.app;

import java.util.Map;

/** Parses an update push payload, rejecting unexpected or oversized data. */
public final class AppUpdatePushPayload {
    public static AppUpdatePolicy parse(Map<String, String> data) {
        if (data == null || data.size() > 16 || !"app_update".equals(data.get("kind"))
                || !"com.brivevo.app".equals(data.get("packageName"))
                || !"true".equals(data.get("available"))) return null;
        int characters = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getValue() == null) return null;
            characters += entry.getKey().length() + entry.getValue().length();
        }
        if (characters > 3000) return null;
        // Missing or malformed numbers throw NumberFormatException, which AppUpdatePush.receive
        // swallows.
        return new AppUpdatePolicy(Integer.parseInt(data.get("versionCode")),
            data.get("versionName"), Integer.parseInt(data.get("minSdk")), data.get("url"),
            data.get("sha256"), Long.parseLong(data.get("size")));
    }

    private AppUpdatePushPayload() {}
}
