/*
 * Shows an incoming wake call on a full-screen view built in code: the caller's name, a fixed
 * note, and Decline and Answer buttons. onCreate keeps the screen on, registers a WAKE_CLOSE
 * receiver that finishes the activity, then calls show. onNewIntent swaps in the new intent and
 * runs show again. show compares the intent's call id with "ringing" in the "wake" preferences and
 * finishes when they differ. Each button sends its action and call id to WakeActionReceiver and
 * then finishes; onDestroy unregisters the close receiver.
 */
package com.brivevo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Full-screen incoming wake call: the caller's name with Answer and Decline. It closes when the
// ring stops (WakeRing.stopRinging broadcasts WAKE_CLOSE).
public class WakeCallActivity extends Activity {
    /**
     * Finishes on any broadcast it hears; it is registered in onCreate and removed in onDestroy,
     * so it lives as long as the activity.
     */
    private final BroadcastReceiver close = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { finish(); } };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        IntentFilter filter = new IntentFilter("com.brivevo.app.WAKE_CLOSE");
        // From API 33 a receiver registered at run time takes an export flag;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from closing the screen.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(close, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(close, filter);
        show();
    }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(); }

    private void show() {
        String callId = getIntent().getStringExtra("callId"), name = getIntent().getStringExtra("name");
        // The call already stopped ringing (answered, declined or ended) before the screen opened.
        if (callId == null || !callId.equals(getSharedPreferences("wake", MODE_PRIVATE).getString("ringing", ""))) { finish(); return; }
        // Sizes below are in dp and converted to pixels: at density 2.0, 24 dp becomes 48 px and
        // 56 dp becomes 112 px.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(12, 22, 34));
        // Direction follows the app's language, not the device's. For ar and ur the row runs right
        // to left, so Decline, added first, ends up on the right.
        root.setLayoutDirection(UiLocale.rtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(Math.round(24 * dp), Math.round(24 * dp), Math.round(24 * dp), Math.round(24 * dp));
        TextView caller = new TextView(this);
        // A missing or empty name falls back to the translated default title.
        caller.setText(name == null || name.isEmpty() ? UiLocale.text(this, "صحبة الفجر") : name);
        caller.setTextSize(30);
        caller.setTextColor(Color.WHITE);
        caller.setGravity(Gravity.CENTER);
        root.addView(caller);
        TextView note = new TextView(this);
        note.setText(UiLocale.text(this, "يصحّيك للفجر"));
        note.setTextSize(18);
        note.setTextColor(Color.LTGRAY);
        note.setGravity(Gravity.CENTER);
        root.addView(note);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, Math.round(48 * dp), 0, 0);
        // Width 0 with weight 1 on both buttons splits the row's remaining width equally between
        // them once the 24 dp gap is taken out.
        buttons.addView(button(UiLocale.text(this, "رفض"), Color.rgb(198, 40, 40), WakeRing.DECLINE, callId), new LinearLayout.LayoutParams(0, Math.round(56 * dp), 1));
        View gap = new View(this);
        buttons.addView(gap, new LinearLayout.LayoutParams(Math.round(24 * dp), 1));
        buttons.addView(button(UiLocale.text(this, "ردّ"), Color.rgb(46, 125, 50), WakeRing.ANSWER, callId), new LinearLayout.LayoutParams(0, Math.round(56 * dp), 1));
        // The row must be MATCH_PARENT wide; otherwise the weights would have no spare width to
        // share.
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    // Hands the choice to WakeActionReceiver, which stops the ring, records it and closes this screen.
    private Button button(String label, int colour, String action, String callId) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(18);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(colour);
        b.setOnClickListener(v -> { sendBroadcast(new Intent(this, WakeActionReceiver.class).setAction(action).putExtra("callId", callId)); finish(); });
        return b;
    }

    @Override
    protected void onDestroy() { try { unregisterReceiver(close); } catch (Exception ignored) {} super.onDestroy(); }
}
