/*
 * Tests the Qibla compass and automatic location through MainActivity's "Native" bridge and the
 * callbacks the page receives. The compass test adds a rotation-vector sensor and sends one event.
 * It then checks the heading, corrected by the geomagnetic declination, and checks that the
 * listener follows qiblaStop and the activity's pause and resume. trueHeading is also checked
 * directly for each display rotation. The location tests feed fixes through ShadowLocationManager.
 * They read results back through locationStatus, prayerSnapshot, prayerStatus and the
 * "automatic_location" preferences. Cases covered are denied permission, stale or out-of-range
 * fixes, update intervals and movement thresholds. page here reads only the last script after
 * idling, so it needs the wanted callback to be the most recent one.
 */
package com.brivevo.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QiblaLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before public void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is searched for from the content view rather than the whole decor.
        web = OutsideHostsTest.find(screen.get().findViewById(android.R.id.content), WebView.class);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
    }


    /** The argument of the last window.NAME call the page got. */
    private JSONObject page(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(web).getLastEvaluatedJavascript(), head = "window." + name + "&&window." + name + "(";
        // The script is the failure message, and a different last callback fails here.
        assertTrue(js, js.startsWith(head));
        return new JSONObject(js.substring(head.length(), js.length() - 1));
    }

    private ShadowLocationManager gps() { return shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE)); }

    /**
     * Both the wall-clock time and the elapsed-realtime stamp are moved back by the age, so the
     * fix looks equally old on either clock. The age is in milliseconds and is multiplied by
     * 1,000,000 to get nanoseconds.
     */
    private static Location fix(double latitude, double longitude, float accuracy, long ageMillis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - ageMillis);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000);
        return l;
    }

    @Test public void compassSendsTrueHeadingsUntilStoppedOrPaused() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE));
        bridge.qiblaStart(21.4225, 39.8262);
        // With no compass sensor registered yet, the reply says it is unavailable, with an Arabic
        // "no compass sensor available" error.
        JSONObject none = page("onNativeQibla");
        assertFalse(none.getBoolean("available"));
        assertTrue(none.getString("error").startsWith("لا يتوفر حساس بوصلة"));

        Sensor vector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(vector);
        bridge.qiblaStart(21.4225, 39.8262);
        // Once a sensor exists, the start reply only says it is waiting until the first event
        // comes.
        assertTrue(page("onNativeQibla").getBoolean("waiting"));
        // Lying flat with its top edge to magnetic east: rotation of -90° about the vertical axis.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(vector, new float[] {0, 0, (float) -Math.sqrt(0.5)})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
        JSONObject reading = page("onNativeQibla");
        float declination = new GeomagneticField(21.4225f, 39.8262f, 0f, System.currentTimeMillis()).getDeclination();
        // Magnetic east is 90°, and the declination computed for the place and time is added to it
        // to give the true heading.
        assertEquals(90 + declination, reading.getDouble("heading"), 0.01);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, reading.getInt("accuracy"));

        screen.pause();
        // Pausing removes the listener and resuming restores it while the compass is started.
        // After qiblaStop, a resume does not register it again.
        assertTrue(sensors.getListeners().isEmpty());
        screen.resume();
        assertFalse(sensors.getListeners().isEmpty());
        bridge.qiblaStop();
        assertTrue(sensors.getListeners().isEmpty());
        screen.pause().resume();
        assertTrue(sensors.getListeners().isEmpty());
    }

    // The heading follows the screen's top edge: device flat, its top to magnetic north.
    @Test public void headingPerDisplayRotationAndDeclination() {
        // An identity rotation matrix, that is, a device lying flat with its top edge to magnetic
        // north.
        float[] north = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        // At ROTATION_0 the heading is just the declination, 5. Each further 90° of display
        // rotation adds 90, and a declination of −10 wraps to 360 − 10 = 350.
        assertEquals(5, QiblaController.trueHeading(north, Surface.ROTATION_0, 5), 0.01);
        assertEquals(95, QiblaController.trueHeading(north, Surface.ROTATION_90, 5), 0.01);
        assertEquals(185, QiblaController.trueHeading(north, Surface.ROTATION_180, 5), 0.01);
        assertEquals(275, QiblaController.trueHeading(north, Surface.ROTATION_270, 5), 0.01);
        assertEquals(350, QiblaController.trueHeading(north, Surface.ROTATION_0, -10), 0.01);
    }

    @Test public void freshFixMovesPrayerTimesAndTellsThePage() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The saved settings are minimal and give no place, so the location fix has to supply one.
        bridge.prayerSave("{\"enabled\":true,\"confirmed\":true}");
        JSONObject before = new JSONObject(bridge.prayerSnapshot()), alarm = new JSONObject(bridge.prayerStatus());
        bridge.locationStart();
        gps().simulateLocation(fix(30.0444, 31.2357, 40, 0));
        assertTrue(page("onNativeLocation").getBoolean("hasFix"));
        JSONObject after = new JSONObject(bridge.prayerSnapshot()), settings = after.getJSONObject("settings");
        // The fix is stored as the city "my current location", with its latitude kept exactly.
        assertEquals("موقعي الحالي", settings.getString("city"));
        assertEquals(30.0444, settings.getDouble("latitude"), 1e-9);
        // The second day's dhuhr and the next alarm time both change once the new fix arrives.
        assertNotEquals(before.getJSONArray("days").getJSONObject(1).getLong("dhuhr"), after.getJSONArray("days").getJSONObject(1).getLong("dhuhr"));
        assertNotEquals(alarm.getJSONObject("next").getLong("at"), new JSONObject(bridge.prayerStatus()).getJSONObject("next").getLong("at"));
    }

    @Test public void staleOrOutOfRangeFixIsIgnored() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // The clock is moved forward first so the fix backdated by 3 minutes still has a positive
        // elapsed-realtime stamp.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        bridge.locationStart();
        // A fix 3 minutes old is ignored, as is one at latitude 89.5.
        gps().simulateLocation(fix(30.0444, 31.2357, 40, 180_000));
        gps().simulateLocation(fix(89.5, 31.2357, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new JSONObject(bridge.locationStatus()).getBoolean("hasFix"));
        // Two minutes later a fresh fix at the first place is accepted.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        gps().simulateLocation(fix(30.0444, 31.2357, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new JSONObject(bridge.locationStatus()).getBoolean("hasFix"));
    }

    @Test public void withoutPermissionStatusReportsTheError() throws Exception {
        bridge.locationStart();
        // Starting without permission asks for fine location first.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
        screen.get().onRequestPermissionsResult(1, new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both permissions denied, the page is told that permission is missing. After a pause
        // and resume, the status carries an Arabic "location permission not enabled" error.
        assertFalse(page("onNativeLocation").getBoolean("permission"));
        screen.pause().resume();
        assertTrue(new JSONObject(bridge.locationStatus()).getString("error").startsWith("إذن الموقع غير مفعّل"));
    }

    @Test public void preciseModeOnlyWithFinePermission() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        bridge.locationStart();
        bridge.locationPrecise(true);
        // With coarse permission only, asking for precise mode keeps the 60,000 ms interval; once
        // fine permission is granted, the same request gives 10,000 ms.
        assertEquals(60000, interval());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        bridge.locationPrecise(true);
        assertEquals(10000, interval());
    }

    private long interval() {
        List<LocationRequest> all = gps().getLocationRequests(LocationManager.GPS_PROVIDER);
        // Returns the most recent GPS request; there must be at least one.
        return all.get(all.size() - 1).getIntervalMillis();
    }

    // Coarse: a move counts from 1000 m (accuracies below that); precise: from 25–100 m.
    @Test public void movementThreshold() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The class is built directly with a callback that does nothing, so fixes are fed straight
        // to accept.
        AutomaticLocation location = new AutomaticLocation(app, () -> {});
        location.start();
        // Degrees of latitude per metre: one degree is about 111,195 m on a sphere of radius 6371
        // km.
        double metre = 1 / 111_195.0;
        location.accept(fix(30, 31, 80, 0));
        // A 500 m move with 80 m accuracy is under the 1000 m coarse threshold, so the first fix
        // stays saved.
        location.accept(fix(30 + 500 * metre, 31, 80, 0));
        assertEquals(30, saved(), 1e-9);
        location.accept(fix(30 + 1500 * metre, 31, 80, 0));
        assertEquals(30 + 1500 * metre, saved(), 1e-9);
        location.setPrecise(true);
        // In precise mode a further 150 m is past the 25–100 m threshold, so this fix is saved.
        location.accept(fix(30 + 1650 * metre, 31, 80, 0));
        assertEquals(30 + 1650 * metre, saved(), 1e-9);
    }

    private double saved() throws Exception {
        // The saved fix is JSON under "fix" in the "automatic_location" preferences. The empty
        // default makes the JSONObject constructor throw when nothing has been saved.
        return new JSONObject(app.getSharedPreferences("automatic_location", 0).getString("fix", "")).getDouble("latitude");
    }
}
