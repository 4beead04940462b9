/*
 * Handles Fajr alarm broadcasts off the main thread. goAsync keeps the broadcast alive while a
 * worker thread dismisses or delivers depending on the action and then reschedules. finish runs in
 * finally, so the pending result is released even if a call throws.
 */
package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FajrAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PendingResult result = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                String action = intent.getAction();
                if ("com.brivevo.app.FAJR_DISMISS".equals(action))
                    FajrCompanion.dismiss(app);
                else if ("com.brivevo.app.FAJR_EVENT".equals(action))
                    FajrCompanion.deliver(app, intent);
                FajrCompanion.schedule(app);
            } finally {
                result.finish();
            }
        }, "fajr-alarm").start();
    }
}
