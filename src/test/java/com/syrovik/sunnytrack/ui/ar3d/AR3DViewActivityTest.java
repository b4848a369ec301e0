/*
 * Robolectric tests that drive AR3DViewActivity through its permission request, its start-up
 * checks, a location fix, the sun sphere's drawing, the grid toggle, sharing, hiding the controls,
 * the calibration dialogs and the pause/resume/destroy cycle. phone() gives every test GPS, a
 * rotation-vector sensor and a back camera. open() then builds the activity against the shadows of
 * the application's location and sensor services, which the tests also drive directly. Private
 * state such as the camera, the renderer's sun result and the worker threads is read by
 * reflection. Renderer callbacks run on the view's GL thread through
 * SunSphereRendererTest.onGlThread, and the draws it records land in that class's shared static
 * list. A test must call surfaceUp before frame, and sunAfter polls until the background result
 * reaches the sphere.
 */
package com.syrovik.sunnytrack.ui.ar3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovik.sunnytrack.TimeMenuPick;
import com.syrovik.sunnytrack.FedGeocoder;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.model.SunTimes;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialPath;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The AR 3D view on Robolectric's camera, sensors, location and GL view (whose GL calls do nothing here). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FedGeocoder.class, SunSphereRendererTest.Gl.class})
public class AR3DViewActivityTest {
    // The location and sensor managers below are taken from this application, so the shadows the
    // tests configure are those of the services the activity looks up.
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Kept as a shadow because the tests add and remove sensors, count registered listeners and
    // push events through it.
    private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

    @Before
    public void phone() {
        // GPS on, a rotation-vector sensor, and a back camera that reports its view angles as camera drivers do.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // locationOffNoBackCameraCameraErrorOrNoCompassStopTheStart removes this sensor again to
        // reach the sensor error dialog.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Runnable::run makes paused AsyncTasks run their background work on the calling thread
        // instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // found is static and one test sets it to Berlin, so it is reset to no addresses before
        // every test.
        FedGeocoder.found = List.of();
    }

    // Registers one camera under id and primes its parameters; the activity opens the same id
    // later and the tests expect to find these view angles and focus modes there.
    private static void camera(int id, int facing) {
        // Earlier ids are dropped first, so after camera(1, BACK) only id 1 exists and id 0 is
        // gone.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // startsTrackingTheBackCameraPreviewAndTheCompass expects the same 90 back as the display
        // orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("vertical-view-angle", "48.0");
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        // Released so that the id is free for the activity to open.
        camera.release();
    }

    // Without granted the activity has to ask for the permissions itself. setup() runs the
    // activity up to resumed, and idling the main looper delivers work it posted on the way, such
    // as dialogs.
    private ActivityController<AR3DViewActivity> open(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<AR3DViewActivity> controller = Robolectric.buildActivity(AR3DViewActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private ActivityController<AR3DViewActivity> openInBerlin() {
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.405);
        // The fix is stamped with the current time.
        berlin.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
        return open(true);
    }

    private static Camera camera(AR3DViewActivity activity) {
        // Null when the start stopped before any camera was opened, as the location-off case
        // asserts.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraHelper"), "camera");
    }

    private static AR3DSunSphereGLOverlayView view(AR3DViewActivity activity) {
        return activity.findViewById(R.id.glAR3DSunPathView);
    }

    private static TimeMenuFragment timeMenu(AR3DViewActivity activity) {
        return (TimeMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
    }

    /** Idles the main looper until the background calculation has handed the sphere a result other than before. */
    private static SunCalcResult sunAfter(AR3DViewActivity activity, SunCalcResult before) throws InterruptedException {
        // Waits at most 250 × 20 ms, about 5 s, and compares by identity. Idling the looper each
        // round lets the worker's posted result reach the renderer; a before of null waits for the
        // first result.
        for (int i = 0; i < 250 && ReflectionHelpers.getField(view(activity).getRenderer(), "sunData") == before; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        SunCalcResult shown = ReflectionHelpers.getField(view(activity).getRenderer(), "sunData");
        assertTrue("a new sun result reached the sphere", shown != null && shown != before);
        return shown;
    }

    // The fake holder does not announce its surface, so surfaceCreated is sent to every registered
    // callback by hand; the preview's callback is what starts the camera preview.
    private static SurfaceHolder previewSurface(AR3DViewActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) activity.findViewById(R.id.cpCameraPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return holder;
    }

    /** What the GL thread does once the sphere's surface is there (the host has no EGL to get there itself). */
    private static void surfaceUp(AR3DViewActivity activity) throws InterruptedException {
        // Created, then changed with the view's own size, in that order, as a GLSurfaceView would
        // call them.
        AR3DSunSphereGLOverlayView view = view(activity);
        SunSphereRendererTest.onGlThread(view, () -> {
            view.getRenderer().onSurfaceCreated(null, null);
            view.getRenderer().onSurfaceChanged(null, view.getWidth(), view.getHeight());
        });
    }

    private static List<String> frame(AR3DViewActivity activity) throws InterruptedException {
        // draws is static and shared with the renderer test, so it is emptied first and a copy is
        // returned that later clears cannot touch.
        SunSphereRendererTest.draws.clear();
        SunSphereRendererTest.onGlThread(view(activity), () -> view(activity).getRenderer().onDrawFrame(null));
        return new ArrayList<>(SunSphereRendererTest.draws);
    }

    private static int gridIcon(AR3DViewActivity activity) {
        // The resource the button's drawable was made from tells whether the grid is shown
        // (grid_on) or hidden (grid_off).
        return shadowOf(((ImageView) activity.findViewById(R.id.ivDisplayGridButton)).getDrawable()).getCreatedFromResId();
    }

    /** The screens the activity started since the last call. */
    private static List<Intent> started(AR3DViewActivity activity) {
        List<Intent> intents = new ArrayList<>();
        // Drains the queue, so a call whose result is ignored discards earlier starts, as at 197
        // and 208.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    private void shown(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compares the text of the latest dialog's standard message view with the given string.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static void press(int which) {
        // The latest dialog may be a framework or an appcompat AlertDialog, and the two types
        // expose their buttons separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        // Idling runs whatever the click posted, such as starting a screen or finishing.
        ShadowLooper.idleMainLooper();
    }

    private void compassReports(int accuracy) {
        // The values 0, 0, 0, 1 form a rotation vector whose scalar part is 1, that is, no
        // rotation; only the accuracy varies between calls.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setAccuracy(accuracy).setValues(new float[]{0, 0, 0, 1})
                .setSensor(sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0)).build());
    }

    @Test
    public void asksForCameraAndLocation_denialOffersTheAppSettingsOrCloses() {
        AR3DViewActivity activity = open(false).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Location is asked for first, then the camera, in one request.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));

        // Denied: the dialog says why; OK opens this app's settings and closes the screen.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shown(R.string.msg_why_ar3d_permissions_needed);
        // Clears any starts made before the dialog so that get(0) below is the settings screen.
        started(activity);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = started(activity).get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data names this app's own package.
        assertEquals("package:com.syrovik.sunnytrack", settings.getDataString());
        assertTrue(activity.isFinishing());

        // Cancel only closes the screen.
        activity = open(false).get();
        // The request code of the first activity is reused. One denial out of two still brings the
        // dialog, and its negative button starts nothing.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        started(activity);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTrackingTheBackCameraPreviewAndTheCompass() throws Exception {
        AR3DViewActivity activity = open(true).get();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Exactly one sensor listener, the compass.
        assertEquals(1, sensors.getListeners().size());
        Camera camera = camera(activity);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, camera.getParameters().getFocusMode());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // The preview's surface arrives: the camera shows on it.
        SurfaceHolder holder = previewSurface(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        // The sphere's projection takes the camera's view angle; in portrait the screen's height is the camera's width.
        SunSphereRendererTest.onGlThread(view(activity), () -> { });
        assertEquals(62.5f, (float) ReflectionHelpers.getField(view(activity).getRenderer(), "verticalViewAngle"), 0f);
    }

    @Test
    public void locationOffNoBackCameraCameraErrorOrNoCompassStopTheStart() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the location dialog appears and no camera is opened.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AR3DViewActivity activity = open(true).get();
        shown(R.string.msg_location_services_deactivated);
        assertNull(camera(activity));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(activity).get(0).getAction());
        // GPS is switched back on so that the next cases fail for their own reason.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Only a front camera is registered now.
        camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        activity = open(true).get();
        shown(R.string.msg_no_back_facing_camera_found);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // The camera service fails while listing: camera 0 is counted but can't be read.
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        open(true);
        shown(R.string.msg_camera_error);
        // No sensor listener is registered after the camera error, so the start stops before the
        // compass.
        assertTrue(sensors.getListeners().isEmpty());

        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With the camera fine again, only the missing rotation-vector sensor is left to fail.
        sensors.removeSensor(sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0));
        open(true);
        shown(R.string.msg_sensor_init_error);
    }

    @Test
    public void aFixShowsThePlaceAndTheSunForThePlaceAndTime() throws Exception {
        AR3DViewActivity activity = open(true).get();
        View waiting = activity.findViewById(R.id.llInfoboxWaitingForLocation);
        TextView place = activity.findViewById(R.id.tvMyLocation);
        // The waiting box stays visible until the first fix arrives.
        assertEquals(View.VISIBLE, waiting.getVisibility());

        Address berlin = new Address(Locale.US);
        berlin.setLocality("Berlin");
        FedGeocoder.found = List.of(berlin);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, waiting.getVisibility());
        assertEquals("Berlin", place.getText().toString());
        // A tap switches to the coordinates with four decimals, 52.52 becoming 52.5200, and a
        // second tap switches back.
        place.performClick();
        assertEquals("52.5200, 13.4050", place.getText().toString());
        place.performClick();
        assertEquals("Berlin", place.getText().toString());

        SunCalcResult sun = sunAfter(activity, null);
        Calendar time = timeMenu(activity).getSyncedCalendar();
        // The expected position is computed independently for the same place and for the time held
        // by the time menu.
        SunCalcResult expected = new SunCalculator().calculate(new SunCalcResult.CalcParams(52.52, 13.405, time, false));
        assertEquals(expected.getSunPosition().getAzimuth(), sun.getSunPosition().getAzimuth(), 1e-9);
        assertEquals(expected.getSunPosition().getElevation(), sun.getSunPosition().getElevation(), 1e-9);
    }

    @Test
    public void theSphereDrawsHorizonPathsAndLabelsForTheFix() throws Exception {
        // The last known Berlin location serves as the fix, so no location has to be simulated.
        AR3DViewActivity activity = openInBerlin().get();
        surfaceUp(activity);
        SunCalcResult sun = sunAfter(activity, null);
        List<String> drawn = frame(activity);
        // Tick ring, then horizon. Index 2, the sun's own tick, is skipped.
        assertEquals(List.of("lines 720", "loop 360"), drawn.subList(0, 2));
        // 21 June, 21 December and the chosen day: one point a minute from sunrise to sunset.
        assertEquals(List.of(path(sun.getJune21Times()), path(sun.getDecember21Times()), path(sun.getDayTimes())), drawn.subList(3, 6));
        // 40 compass labels, then the date labels and the markers.
        assertTrue(drawn.size() > 6 + 40 + 1);
    }

    private static String path(SunTimes day) {
        // Both ends count: sunrise at minute 369 and sunset at 1100 give 1100 − 369 + 1 = 732
        // points.
        return "strip " + (day.getSunset() - day.getSunrise() + 1);
    }

    @Test
    public void theGridButtonTogglesTheGridSavesItAndSwapsItsIcon() throws Exception {
        AR3DViewActivity activity = open(true).get();
        surfaceUp(activity);
        // No grid before any preference was saved.
        assertEquals(R.drawable.ic_grid_off_white_24dp, gridIcon(activity));
        // strip 12581 is the grid's own draw.
        assertFalse(frame(activity).contains("strip 12581"));

        activity.findViewById(R.id.ivDisplayGridButton).performClick();
        assertEquals(R.drawable.ic_grid_on_white_24dp, gridIcon(activity));
        // Once on, the grid is drawn before everything else.
        assertEquals("strip 12581", frame(activity).get(0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_ar3d_show_3d_grid", false));
        // A fresh activity reads the saved preference and starts with the grid on.
        assertEquals(R.drawable.ic_grid_on_white_24dp, gridIcon(open(true).get()));

        activity.findViewById(R.id.ivDisplayGridButton).performClick();
        assertEquals(R.drawable.ic_grid_off_white_24dp, gridIcon(activity));
        assertFalse(frame(activity).contains("strip 12581"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_ar3d_show_3d_grid", true));
    }

    @Test
    public void shareSavesTheSphereViewAsPngInThePictures() throws Exception {
        AR3DViewActivity activity = open(true).get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Bytes written to the media item .../1 end up in png.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "1"), png);
        activity.findViewById(R.id.ivShareButton).performClick();
        // The copy is handed over on the "PixelCopier" thread, which ends once it has saved it.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("PixelCopier")) t.join(5000);

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        android.content.ContentValues values = inserts.get(0).getContentValues();
        // Digits between the prefix and .png.
        assertTrue(values.getAsString(Media.DISPLAY_NAME).matches("sunnytrack_\\d+\\.png"));
        assertEquals("image/png", values.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures", values.getAsString(Media.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        // The saved bitmap has the sphere view's size.
        assertEquals(view(activity).getWidth() + "x" + view(activity).getHeight(), saved.getWidth() + "x" + saved.getHeight());
    }

    @Test
    public void aTapHidesAndShowsTheControls_aNewTimeRecomputesTheSun() throws Exception {
        AR3DViewActivity activity = openInBerlin().get();
        surfaceUp(activity);
        SunCalcResult first = sunAfter(activity, null);
        View menu = timeMenu(activity).getView();
        View[] controls = {activity.findViewById(R.id.tvMyLocation), activity.findViewById(R.id.llOnDisplayButtons), menu};
        // The first tap hides all three controls and the second shows them again; idling for a
        // second lets changes that were posted late take effect.
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            activity.findViewById(R.id.rlFullScreenUIControls).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (View v : controls) assertEquals(visibility, v.getVisibility());
        }

        // A tap on the time menu opens the time picker; the user picks 12:00.
        TimeMenuPick.time(menu, 12, 0);

        // Results asked for before the pick may arrive first, so up to three more results are
        // awaited until one was computed for 12:00.
        SunCalcResult noon = sunAfter(activity, first);
        for (int i = 0; i < 3 && noon.getParams().hour * 60 + noon.getParams().minute != 12 * 60; i++) noon = sunAfter(activity, noon);
        assertEquals(12 * 60, noon.getParams().hour * 60 + noon.getParams().minute);
        // The sphere's path of the day now marks 12:00 as "now".
        SunSphereRendererTest.onGlThread(view(activity), () -> { });
        CelestialPath today = ReflectionHelpers.getField(view(activity).getRenderer(), "sunPathLineRenderer");
        String marked = SunSphereRendererTest.describe(today.getMarkers());
        // 12:00 is minute 720, so the hour marker 720 sits next to the cursor marker 720now.
        assertTrue(marked.contains(" 720 720now "));
    }

    @Test
    public void lowAccuracyAsksForCalibration_theInfoWindowShowsUntilDismissedForGood() {
        open(true);
        // Low accuracy brings the calibration dialog, and its accuracy line says so.
        compassReports(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        Dialog calibration = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.compass_accuracy_low), ((TextView) calibration.findViewById(R.id.chAccuracy)).getText().toString());
        calibration.dismiss();

        // Good accuracy on the next visit: the info window instead, with the compass calibration picture.
        open(true);
        compassReports(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        Dialog info = ShadowDialog.getLatestDialog();
        TextView content = info.findViewById(R.id.tvDialogInfoContent);
        assertEquals(app.getString(R.string.info_window_ar3dview_calibration_text), content.getText().toString());
        int picture = shadowOf(content.getCompoundDrawables()[1]).getCreatedFromResId();
        assertEquals(2131230913, picture);
        // The neutral button is the "don't show again" choice, stored as false.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("info_win_ar3dv_calibr_showagain", true));

        // "Don't show again": the next visit shows nothing.
        open(true);
        compassReports(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // The latest dialog is still the earlier info window, so nothing new was shown.
        assertSame(info, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pauseStopsEverything_resumeRestarts_leavingFreesThem() throws Exception {
        ActivityController<AR3DViewActivity> controller = open(true);
        AR3DViewActivity activity = controller.get();
        Camera camera = camera(activity);
        previewSurface(activity);
        // Pausing drops the location listeners and the sensor listener and releases the camera.
        controller.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(shadowOf(camera).isReleased());

        // Back again: a new camera shows on the surface that stayed.
        controller.resume();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(1, sensors.getListeners().size());
        // Resuming opens a new camera, which previews on the existing surface without another
        // surfaceCreated.
        assertTrue(shadowOf(camera(activity)).isPreviewing());

        // Both threads are taken before destroy so that they can be joined once they have ended.
        Thread sunWorker = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "sunDataRequester"), "thread");
        Thread glThread = ReflectionHelpers.getField(view(activity), "mGLThread");
        // The camera is read again because resume replaced the one released above.
        camera = camera(activity);
        controller.pause().stop().destroy();
        // Each join waits at most 5 s before the threads are checked as ended.
        sunWorker.join(5000);
        glThread.join(5000);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(sunWorker.isAlive());
        assertFalse(glThread.isAlive());
    }
}
