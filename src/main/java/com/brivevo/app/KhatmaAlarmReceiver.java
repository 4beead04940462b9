/*
 * Handles alarm broadcasts on a background thread kept alive through goAsync. It delivers khatma
 * events only for the KHATMA_EVENT action, but reschedules for any action. finish runs in finally,
 * so the broadcast ends even when delivery or scheduling throws.
 */
package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KhatmaAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent){
        PendingResult pending=goAsync();
        Context app=context.getApplicationContext();
        new Thread(() -> {
            try {
                if ("com.brivevo.app.KHATMA_EVENT".equals(intent.getAction())) {
                    KhatmaScheduler.deliver(app, intent);
                }
                KhatmaScheduler.schedule(app);
            } finally {
                pending.finish();
            }
        }, "khatma-alarm").start();
    }
}
