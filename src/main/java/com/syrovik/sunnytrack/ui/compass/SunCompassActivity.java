/*
 * Shows the sun info circle turned by the live compass heading, with a time menu for choosing the
 * moment. Location updates and time changes wake a BackgroundExecutor, which takes its parameters
 * from nextRequest and hands the SunCalcResult to deliverResult, which updates both the circle and
 * the time menu. The compass sensor and, with permission, location tracking start in onResume and
 * stop in onPause; the executor is destroyed in onDestroy.
 */
package com.syrovik.sunnytrack.ui.compass;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.dialog.CalibrationDialog;
import com.syrovik.sunnytrack.executor.BackgroundExecutor;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.sensor.CompassSensor;
import com.syrovik.sunnytrack.location.LocationTracker;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.main.MapSunCircleOverlayView;
import com.syrovik.sunnytrack.permission.PermissionDialogHelper;
import com.syrovik.sunnytrack.util.LocationUtils;

import java.util.Calendar;

/**
 * A screen that shows the current sun status according to the live compass.
 */
public class SunCompassActivity extends AppCompatActivity implements
        TimeMenuFragment.OnTimeChangedListener,
        LocationTracker.Listener, BackgroundExecutor.Callback,
        CompassSensor.OrientationListener {

    private static final String TAG = SunCompassActivity.class.getSimpleName();

    private PermissionDialogHelper permissions;
    /**
     * Built with this activity as its callback, so it calls nextRequest and deliverResult here.
     */
    private final BackgroundExecutor sunDataRequester = new BackgroundExecutor(this);
    private final CalibrationDialog calibrationDialog = new CalibrationDialog(this);
    private CompassSensor compassSensor;
    private LocationTracker locationTracker;
    private MapSunCircleOverlayView sicvSunInfoCircle;
    private TimeMenuFragment frTimeFragment;

    private void updateSunInfo() {
        // Only wakes the executor; the location and time are read when it calls nextRequest, not
        // at this point.
        sunDataRequester.wakeUp();
    }

    @Override
    public void onOrientation(float[] value) {
        // The circle turns against the heading, so its north points to the real north.
        sicvSunInfoCircle.setRotationDeg(-value[0]);
        // invalidate schedules the redraw with the new rotation.
        sicvSunInfoCircle.invalidate();
    }

    @Override
    public void onTimeSelectionChanged() {
        updateSunInfo();
    }

    @Override
    public void onAccuracy(int accuracy) {
        // Compass accuracy changes go to the calibration dialog.
        calibrationDialog.updateAccuracy(accuracy);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The sensor gets the new location before the sun data is recomputed for it.
        compassSensor.setLocation(location);
        updateSunInfo();
    }

    @Override
    public void onAddressChanged() {
    }

    @Override
    public SunCalcResult.CalcParams nextRequest() {
        Location loc = locationTracker.getLastLocation();
        // Without a known location no request is made.
        if (loc == null) {
            return null;
        }
        // The fragment's Calendar is cloned so later time changes don't alter the request; the
        // last argument says whether the date slider is shown.
        return new SunCalcResult.CalcParams(loc.getLatitude(), loc.getLongitude(),
                (Calendar) frTimeFragment.getSyncedCalendar().clone(), frTimeFragment.isDateSliderShown());
    }

    @Override
    public void deliverResult(SunCalcResult result) {
        // The same result goes to both the circle and the time menu.
        sicvSunInfoCircle.setSunDataAndRefresh(result);
        frTimeFragment.setSunData(result);
    }

    public SunCompassActivity() {
        new SunCalculator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sun_compass);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        permissions = new PermissionDialogHelper(this);

        // The activity serves as both context and orientation listener; the sensor runs only
        // between start in onResume and stop in onPause.
        compassSensor = new CompassSensor(this, this);
        locationTracker = new LocationTracker(this);

        sicvSunInfoCircle = (MapSunCircleOverlayView)findViewById(R.id.sicvSunInfoCircle);
        // The view and fragment come from the layout just set, so the callbacks above rely on
        // these fields being assigned here.
        frTimeFragment = (TimeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // permissions is set in onCreate, which Android always runs before onResume.
        permissions.onResume();
        // Tracking starts only with location permission and enabled location services, while the
        // compass starts either way.
        if (permissions.hasLocationPermission() && LocationUtils.checkLocationServices(this, true)) {
            locationTracker.startTracking(this);
        }
        compassSensor.start(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both sources stop here, matching the starts in onResume.
        locationTracker.stopTracking();
        compassSensor.stop();
    }

    @Override
    protected void onDestroy() {
        // The executor is destroyed before the superclass finishes its teardown.
        sunDataRequester.destroy();
        super.onDestroy();
    }

}
