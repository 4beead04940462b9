package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules the update check jobs when a broadcast arrives. */
public final class AppUpdateReceiver extends BroadcastReceiver {
    /**
     * Any broadcast reschedules and asks for a prompt check; checks already pending are not
     * duplicated.
     */
    @Override public void onReceive(Context context, Intent intent) {
        AppUpdateNotifications.schedule(context, true);
    }
}
