/*
 * Stops the adhan playback service; its onDestroy runs finishPlayback, which still posts the final
 * notification, since discardFinal is not set here.
 */
package com.brivevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdhanStopReceiver extends BroadcastReceiver { @Override public void onReceive(Context c,Intent i){c.stopService(new Intent(c,AdhanPlaybackService.class));} }
