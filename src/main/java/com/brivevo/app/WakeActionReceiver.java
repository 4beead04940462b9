package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Answer, decline and ring timeout of an incoming wake call, from WakeRing's notice and
// WakeCallActivity's buttons.
public class WakeActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(), callId = intent.getStringExtra("callId");
        if (callId == null) return;
        // goAsync keeps the broadcast alive while the answer is written off the main thread.
        PendingResult result = goAsync();
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences p = app.getSharedPreferences("wake", Context.MODE_PRIVATE);
                // Only the call still ringing here gets an answer; read before stopRinging clears it.
                boolean ringing = callId.equals(p.getString("ringing", ""));
                String state = WakeRing.ANSWER.equals(action) ? "answered" : WakeRing.DECLINE.equals(action) ? "declined" : WakeRing.TIMEOUT.equals(action) ? "missed" : null;
                if (state != null && ringing) {
                    WakeRing.stopRinging(app, callId);
                    WakeClient.respond(app, callId, state);
                    if ("missed".equals(state)) WakeRing.missed(app, callId, p.getString("ringingName", ""));
                }
                if ("answered".equals(state)) app.startActivity(new Intent(app, MainActivity.class).putExtra("fajrOpen", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } finally {
                result.finish();
            }
        }, "wake-action").start();
    }
}
