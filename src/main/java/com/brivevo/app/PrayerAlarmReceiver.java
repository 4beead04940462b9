package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PrayerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive while the worker thread runs; finish always releases it.
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // Boot, time and zone changes only reschedule.
                if (PrayerScheduler.ACTION.equals(intent.getAction())) PrayerScheduler.deliver(app, intent);
                PrayerScheduler.schedule(app);
            } finally { pending.finish(); }
        }, "prayer-alarm").start();
    }
}
