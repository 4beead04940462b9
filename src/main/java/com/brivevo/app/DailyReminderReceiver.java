/*
 * Handles reminder broadcasts off the main thread. goAsync keeps the broadcast open while a worker
 * delivers the reminder if the action matches and then reschedules. The finally block always
 * finishes the pending result, even when delivery throws.
 */
package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final BroadcastReceiver.PendingResult pending = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                if ("com.brivevo.app.DAILY_REMINDER".equals(intent.getAction())) DailyReminderScheduler.deliver(appContext, intent);
                // Every received broadcast reschedules the reminders.
                DailyReminderScheduler.schedule(appContext);
            } finally { pending.finish(); }
        }, "daily-reminder").start();
    }
}
