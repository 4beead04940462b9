/*
 * Robolectric tests of MainActivity with the device set to Arabic. The first test checks that the
 * WebView loads PAGE with the launch curtain showing, and that the "Native" bridge saves prayer
 * settings and returns computed times. The second checks that intent extras and actions reach the
 * page through window.onNativeIntent: held until the page has finished loading, and sent at once
 * for a later intent. shows is a recursive search for a visible TextView with the exact text.
 */
package com.brivevo.app;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar")
public class MainActivityTest {

    /**
     * Depth first. An invisible or gone view hides its whole subtree, and the text must match
     * exactly.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void bridgeSavesPrayerSettingsAndReturnsTheirTimes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = OutsideHostsTest.find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(MainActivity.PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue("the launch curtain is up", shows(activity.getWindow().getDecorView(), "جارٍ تجهيز مصحفك"));
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
        // Makkah's coordinates and zone. The returned snapshot holds the saved settings and an
        // array of days.
        JSONObject snapshot = new JSONObject(bridge.prayerSave("{\"city\":\"مكة\",\"latitude\":21.4225,\"longitude\":39.8262,\"timezone\":\"Asia/Riyadh\",\"enabled\":true,\"confirmed\":true}"));
        assertEquals("مكة", snapshot.getJSONObject("settings").getString("city"));
        // The test treats the entry at index 1 as today.
        JSONObject today = snapshot.getJSONArray("days").getJSONObject(1);
        // Only order is checked: fajr before sunrise before dhuhr, and maghrib before isha.
        assertTrue(today.getLong("fajr") < today.getLong("sunrise") && today.getLong("sunrise") < today.getLong("dhuhr") && today.getLong("maghrib") < today.getLong("isha"));
        assertEquals("مكة", new JSONObject(bridge.prayerSettings()).getString("city"));
        // Latitude 95 is outside −90 to 90, so the save returns an object with an error.
        assertTrue(new JSONObject(bridge.prayerSave("{\"latitude\":95}")).has("error"));
    }

    @Test public void intentsFromNoticesAndWidgetsReachThePage() throws Exception {
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openKhatma", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, notice).setup();
        WebView web = OutsideHostsTest.find(controller.get().getWindow().getDecorView(), WebView.class);
        // Kept until the page has loaded, then handed over.
        shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.PAGE);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertNotNull(js);
        assertTrue(js, js.startsWith("window.onNativeIntent&&window.onNativeIntent(") && js.contains("\"openKhatma\":true"));
        // The action ends in a widget id, 7, and is passed through verbatim along with its extra.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("com.brivevo.app.OPEN_WIDGET.7").putExtra("widgetRoute", "reader"));
        // Once the page is loaded, the new intent's script is posted to the main looper, so the
        // looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"action\":\"com.brivevo.app.OPEN_WIDGET.7\"") && js.contains("\"widgetRoute\":\"reader\""));
    }
}
