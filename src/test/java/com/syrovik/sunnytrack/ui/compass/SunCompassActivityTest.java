/*
 * Robolectric tests of the sun compass screen with a shadowed sensor and location service. Each
 * test adds a rotation-vector sensor and sets up the activity; they check that sensor and location
 * listeners exist only while the screen is resumed, that a location fix and a picked time reach
 * the overlay circle as the matching sun result, that a rotation reading turns the circle and low
 * accuracy opens a calibration dialog, and that Up finishes the screen. Results come from a
 * background calculation, so shownFor polls the circle's private sunData field between looper
 * idles.
 */
package com.syrovik.sunnytrack.ui.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.syrovik.sunnytrack.TimeMenuPick;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.main.MapSunCircleOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SunCompassActivityTest {
    /**
     * Each test gets new fields; the shadow sensor manager records registered listeners and lets
     * the test push sensor events to them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private ActivityController<SunCompassActivity> open() {
        // The sensor is added before setup so it is present when the activity starts and registers
        // its listener.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        return Robolectric.buildActivity(SunCompassActivity.class).setup();
    }

    private static MapSunCircleOverlayView circle(SunCompassActivity a) {
        return a.findViewById(R.id.sicvSunInfoCircle);
    }

    /** Idles the main looper until the background calculation has handed the circle a result for the given hour. */
    private static SunCalcResult shownFor(MapSunCircleOverlayView circle, int hour) throws InterruptedException {
        SunCalcResult shown = null;
        // Up to 200 rounds of 20 ms (about 4 s), ending as soon as a result for the wanted hour is
        // present; if none matches in time, the last result seen is returned, and only a null one
        // fails.
        for (int i = 0; i < 200 && (shown == null || shown.getParams().hour != hour); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            // sunData is private, so it is read by reflection.
            shown = ReflectionHelpers.getField(circle, "sunData");
        }
        assertNotNull("a sun result reached the circle", shown);
        return shown;
    }

    private static void assertSunFor(Location where, Calendar time, SunCalcResult shown) {
        // The expected position comes from a fresh SunCalculator for the same place and time; the
        // 1e-9 tolerance means the circle must hold exactly that calculation's numbers.
        SunCalcResult expected = new SunCalculator().calculate(new SunCalcResult.CalcParams(
                where.getLatitude(), where.getLongitude(), time, false));
        assertEquals("azimuth", expected.getSunPosition().getAzimuth(), shown.getSunPosition().getAzimuth(), 1e-9);
        assertEquals("elevation", expected.getSunPosition().getElevation(), shown.getSunPosition().getElevation(), 1e-9);
    }

    @Test
    public void opensWithCircleAndTimeMenuAndRunsSensorsOnlyWhileShown() {
        // Fine location is granted so the activity registers for location updates, which the
        // assertions below and the pause check depend on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SunCompassActivity> controller = open();
        SunCompassActivity activity = controller.get();
        assertTrue(circle(activity).isShown());
        TimeMenuFragment menu = (TimeMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
        assertTrue(menu.isVisible());
        // Exactly one sensor listener while resumed; after pause both the sensor and the location
        // listener lists must be empty.
        assertEquals(1, sensors.getListeners().size());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationFixAndTimeChangeShowTheSunForThatPlaceAndTime() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SunCompassActivity activity = open().get();
        Location vienna = new Location(LocationManager.GPS_PROVIDER);
        vienna.setLatitude(48.2);
        vienna.setLongitude(16.37);
        vienna.setTime(System.currentTimeMillis());
        // The shadow passes this fix to the registered location listeners.
        shadowOf(locations).simulateLocation(vienna);
        TimeMenuFragment menu = (TimeMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
        // Waits for the result for the hour the menu currently holds, then checks it against
        // Vienna at that time.
        SunCalcResult first = shownFor(circle(activity), menu.getSyncedCalendar().get(Calendar.HOUR_OF_DAY));
        assertSunFor(vienna, menu.getSyncedCalendar(), first);

        // A tap on the time slider (right end of the menu) opens the time picker; the user picks 11:00.
        TimeMenuPick.time(menu.getView(), 11, 0);

        SunCalcResult second = shownFor(circle(activity), 11);
        Calendar picked = menu.getSyncedCalendar();
        assertEquals(11, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, picked.get(Calendar.MINUTE));
        assertSunFor(vienna, picked, second);
    }

    @Test
    public void compassReadingTurnsTheCircleAndLowAccuracyAsksForCalibration() {
        SunCompassActivity activity = open().get();
        Sensor rotation = sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0);
        // Phone lying flat, turned 90 degrees clockwise from magnetic north: it faces east.
        float half = (float) Math.toRadians(-45);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());

        float rotationDeg = ReflectionHelpers.getField(circle(activity), "rotationDeg");
        assertEquals(-90f, rotationDeg, 0.01f);
        // The LOW accuracy in the event is expected to open a calibration dialog whose accuracy
        // line shows the compass_accuracy_low text.
        Dialog calibration = ShadowDialog.getLatestDialog();
        assertTrue(calibration.isShowing());
        assertEquals(app.getString(R.string.compass_accuracy_low),
                ((TextView) calibration.findViewById(R.id.chAccuracy)).getText().toString());
    }

    @Test
    public void upClosesTheScreen() {
        SunCompassActivity activity = open().get();
        // Clicking the home item stands for the Up button; the activity must be finishing
        // afterwards.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
