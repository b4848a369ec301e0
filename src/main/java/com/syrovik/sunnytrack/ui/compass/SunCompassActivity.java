package com.syrovik.sunnytrack.ui.compass;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.sensor.CompassSensor;
import com.syrovik.sunnytrack.location.LocationTracker;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.main.MapSunCircleOverlayView;
import com.syrovik.sunnytrack.permission.PermissionDialogHelper;

/**
 * A screen that shows the current sun status according to the live compass.
 */
public class SunCompassActivity extends AppCompatActivity implements
        TimeMenuFragment.OnTimeChangedListener,
        CompassSensor.OrientationListener {

    private static final String TAG = SunCompassActivity.class.getSimpleName();

    private PermissionDialogHelper compassSensors;

    private void updateSunInfo() {
    }

    @Override
    public void onOrientation(float[] value) {

    }

    @Override
    public void onTimeSelectionChanged() {
        // Any change to the selected time refreshes the shown sun info.
        updateSunInfo();
    }

    @Override
    public void onAccuracy(int width) {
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

        compassSensors = new PermissionDialogHelper(this);

        // This activity is both context and listener for orientation and accuracy callbacks.
        CompassSensor sensorManager = new CompassSensor(this, this);
        LocationTracker locationTracker = new LocationTracker(this);

        MapSunCircleOverlayView sicvSunInfoCircle = (MapSunCircleOverlayView)findViewById(R.id.sicvSunInfoCircle);
        TimeMenuFragment frTimeFragment = (TimeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up button closes this screen and returns to the one below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // compassSensors is set in onCreate, which Android always runs before onResume.
        compassSensors.onResume();
    }

}
