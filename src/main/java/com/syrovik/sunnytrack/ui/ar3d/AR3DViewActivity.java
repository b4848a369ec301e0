/*
 * Runs the AR sun view. Once camera and location permissions are granted, startAr turns on
 * location tracking, opens the camera and starts the compass sensor, in that order. Location fixes
 * and time-menu changes wake the background executor, whose callbacks are nextRequest, which
 * builds calculation parameters, and deliverResult, which hands each result to both the renderer
 * and the time menu. Compass readings go straight to the renderer. onPause stops every source and
 * clears arStarted, so the next onResume starts them again and also pushes the camera view angles
 * to the renderer on the GL thread.
 */
package com.syrovik.sunnytrack.ui.ar3d;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.dialog.CalibrationDialog;
import com.syrovik.sunnytrack.dialog.InfoWindowHelper;
import com.syrovik.sunnytrack.permission.PermissionDialogHelper;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.executor.BackgroundExecutor;
import com.syrovik.sunnytrack.location.LocationTracker;
import com.syrovik.sunnytrack.sensor.CompassSensor;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.util.LocationUtils;
import com.syrovik.sunnytrack.util.ScreenshotUtils;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.util.Calendar;

public class AR3DViewActivity extends AppCompatActivity
        implements CompassSensor.OrientationListener, LocationTracker.Listener,
        TimeMenuFragment.OnTimeChangedListener, BackgroundExecutor.Callback {
    public static final String TAG = AR3DViewActivity.class.getSimpleName();

    private final PermissionDialogHelper permissions = new PermissionDialogHelper(this);
    private final CameraController cameraHelper = new CameraController(this);
    /**
     * Built with this activity as its callback, so its parameters come from nextRequest and its
     * results arrive in deliverResult; it is destroyed in onDestroy.
     */
    private final BackgroundExecutor sunDataRequester = new BackgroundExecutor(this);
    private final CalibrationDialog calibrationDialog = new CalibrationDialog(this);

    private AR3DSunSphereGLOverlayView sunSphereView;
    private LinearLayout waitingInfoBox;
    private TextView locationText;
    private SharedPreferences prefs;
    private ImageView gridButton;
    private TimeMenuFragment timeFragment;
    private CompassSensor orientationSensor;
    private LocationTracker locationProvider;

    /**
     * Flipped by tapping the location text; when false, or when no address is known yet,
     * coordinates are shown instead of the address.
     */
    private boolean showAddress = true;
    /**
     * Passed to fadeSlideVisibility as the current state before being flipped, so each tap on the
     * empty area hides or shows the controls in turn.
     */
    private boolean uiVisible = true;
    /**
     * Guards startAr against starting twice; it is set only after all three start steps succeed
     * and is cleared in onPause.
     */
    private boolean arStarted = false;

    /**
     * Does nothing until a first location exists. It then shows the address when one is known and
     * showAddress is set, otherwise the formatted coordinates, and makes the text view visible the
     * first time.
     */
    private void updateLocationText() {
        Location loc = locationProvider.getLastLocation();
        if (loc == null) {
            return;
        } else {
            String address = locationProvider.getLastAddress();
            String formatted = address == null || !showAddress ?
                    LocationUtils.formatLocation(loc) :
                    address;

            if (locationText.getVisibility() != View.VISIBLE) {
                locationText.setVisibility(View.VISIBLE);
            }
            locationText.setText(formatted);
        }
    }

    private void updateGridButton() {
        if (gridButton != null) {
            // Reads the renderer's flag, so calling this after toggleGrid makes the icon match the
            // new state.
            boolean isOn = sunSphereView.getRenderer().isGridShown();
            gridButton.setImageResource(isOn ? R.drawable.ic_grid_on_white_24dp : R.drawable.ic_grid_off_white_24dp);
        }
    }

    /**
     * Wakes the executor only once a location exists, because nextRequest returns null without
     * one.
     */
    private void refreshSunData() {
        Location location = locationProvider.getLastLocation();
        if (location == null) {
            return;
        }
        sunDataRequester.wakeUp();
    }

    /**
     * Only acts on API 24 and later, where PixelCopy can read from a SurfaceView; on older
     * versions the share button does nothing. The copy reads the GL overlay's surface into a
     * bitmap of the view's size, and the result callback runs on a dedicated HandlerThread that
     * quits itself after either outcome.
     */
    private void shareScreenshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Bitmap bmp = Bitmap.createBitmap(sunSphereView.getWidth(), sunSphereView.getHeight(),
                    Bitmap.Config.ARGB_8888);

            HandlerThread t = new HandlerThread("PixelCopier");
            t.start();

            PixelCopy.request(sunSphereView, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int copyResult) {
                    if (PixelCopy.SUCCESS == copyResult) {
                        Log.d(TAG, bmp.toString());
                        ScreenshotUtils.saveToGallery(AR3DViewActivity.this, bmp);
                    } else {
                        Toast.makeText(AR3DViewActivity.this, "Failed to copyPixels: " + copyResult, Toast.LENGTH_LONG).show();
                    }
                    t.quitSafely();
                }
            }, new Handler(t.getLooper()));
        }
    }

    /**
     * Synchronized, and the steps run in order: location services must be on, the camera is opened
     * if needed, then the sensor starts. Any failing step returns before arStarted is set, so a
     * later onResume or permission result tries again.
     */
    private synchronized void startAr() {
        if (arStarted) {
            Log.d(TAG, "AR3D already started");
            return;
        }

        if (!startLocationUpdates()) {
            return;
        }

        // Ensure camera
        if (!cameraHelper.isCameraOpen()) {
            if (!cameraHelper.openCamera()) {
                return;
            }
        }

        if (!orientationSensor.start(true)) {
            // The error dialog cannot be cancelled and its only button finishes the activity.
            showErrorDialog(R.string.msg_sensor_init_error);
            return;
        }
        arStarted = true;
    }

    // Returns false if location services are off
    private boolean startLocationUpdates() {
        if (!LocationUtils.checkLocationServices(this, true)) {
            Log.e(TAG, "Location services off");
            return false;
        }
        // Pushes the cached last location through onLocationChanged before tracking starts, so the
        // UI and sun data use it at once, or the waiting box shows when it is null.
        onLocationChanged(locationProvider.getLastLocation()); // initialize
        locationProvider.startTracking(this);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The waiting box stays visible while no location is known.
        waitingInfoBox.setVisibility(location == null ? View.VISIBLE : View.GONE);
        if (location != null) {
            // The compass sensor gets each new location before the text and sun data are
            // refreshed.
            orientationSensor.setLocation(location);
            updateLocationText();
            refreshSunData();
        }
    }

    void showErrorDialog(int messageResourceId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(messageResourceId)
                .setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onAddressChanged() {
        updateLocationText();
    }

    @Override
    public SunCalcResult.CalcParams nextRequest() {
        // Returns null whenever the location, the time fragment or its calendar is missing, so no
        // request is built without all three.
        Location loc = locationProvider.getLastLocation();
        if (loc == null) {
            Log.d(TAG, "createSunDataRequest: loc null");
            return null;
        }

        if (timeFragment == null) {
            Log.w(TAG, "createSunDataRequest: timeFragment null");
            return null;
        }

        Calendar time = timeFragment.getSyncedCalendar();
        if (time == null) {
            Log.w(TAG, "createSunDataRequest: time null");
            return null;
        }

        // The calendar is cloned, so the request keeps its own copy of the selected time even if
        // the fragment's calendar changes afterwards.
        SunCalcResult.CalcParams params = new SunCalcResult.CalcParams(
                loc.getLatitude(), loc.getLongitude(),
                (Calendar)time.clone(), timeFragment.isDateSliderShown());

        return params;
    }

    @Override
    public void onOrientation(float orientation[]) {
        // The array is handed over as is; the renderer keeps this reference and reads it on its
        // next frame.
        sunSphereView.getRenderer().setOrientation(orientation);
    }

    @Override
    public void onTimeSelectionChanged() {
        refreshSunData();
    }

    @Override
    public void onAccuracy(int accuracy) {
        // When updateAccuracy returns false, a calibration hint is shown, at most once, under the
        // given preference key.
        if (!calibrationDialog.updateAccuracy(accuracy)) {
            InfoWindowHelper.showInfoOnce(this, prefs, "info_win_ar3dv_calibr_showagain", R.drawable.ic_compass_calibration,
                    R.string.info_window_ar3dview_calibration_text);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The fullscreen preference defaults to true; requestWindowFeature has to run before
        // setContentView, which is why the window setup comes first.
        if (prefs.getBoolean("pref_ar3d_fullscreen", true)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the content is laid out behind the system bars rather than inset from
            // them.
            getWindow().setDecorFitsSystemWindows(false);
        }

        setContentView(R.layout.activity_ar3dview);

        CameraPreview preview = (CameraPreview) findViewById(R.id.cpCameraPreview);
        // The preview shares this activity's CameraController, so its surface callbacks can set or
        // clear the preview display and release the camera.
        preview.setCameraHelper(cameraHelper);

        sunSphereView = (AR3DSunSphereGLOverlayView) findViewById(R.id.glAR3DSunPathView);

        timeFragment = (TimeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
        waitingInfoBox = (LinearLayout) findViewById(R.id.llInfoboxWaitingForLocation);
        locationText = (TextView) findViewById(R.id.tvMyLocation);
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddress = !showAddress;
                updateLocationText();
            }
        });
        gridButton = (ImageView) findViewById(R.id.ivDisplayGridButton);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sunSphereView.getRenderer().toggleGrid();
                updateGridButton();
            }
        });
        // Sets the initial icon from the renderer's grid flag, which was loaded from preferences
        // when the renderer was built.
        updateGridButton();
        ImageView share = (ImageView) findViewById(R.id.ivShareButton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScreenshot();
            }
        });
        final LinearLayout buttons = (LinearLayout) findViewById(R.id.llOnDisplayButtons);

        RelativeLayout fullscreenUI = (RelativeLayout) findViewById(R.id.rlFullScreenUIControls);
        fullscreenUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.fadeSlideVisibility(uiVisible, locationText, true);
                ViewUtils.fadeSlideVisibility(uiVisible, buttons, true);
                ViewUtils.fadeSlideVisibility(uiVisible, timeFragment.getView(), false);
                uiVisible = !uiVisible;
            }
        });

        // Sensor and tracker are created last; onResume, which always follows onCreate, uses both.
        orientationSensor = new CompassSensor(this, this);
        locationProvider = new LocationTracker(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stops the sun-data executor before the activity goes away.
        sunDataRequester.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();

        // Tracking, sensor, camera and GL thread are all stopped here, and arStarted is cleared so
        // onResume restarts them from scratch.
        locationProvider.stopTracking();
        orientationSensor.stop();

        cameraHelper.releaseCamera();

        // GLSurfaceView needs onPause forwarded; the view was set to keep its EGL context while
        // paused.
        sunSphereView.onPause();

        arStarted = false;
        Log.d(TAG, "onPause done");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts AR only when both camera and location are granted; otherwise a dialog points the
        // user to the settings.
        if (this.permissions.hasCameraPermission() && this.permissions.hasLocationPermission()) {
            startAr();
        } else {
            this.permissions.showSettingsDialog(R.string.msgtitle_permissions_needed,
                    R.string.msg_why_ar3d_permissions_needed);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Without both permissions a request is made and AR starts later from
        // onRequestPermissionsResult.
        if (permissions.hasCameraPermission() && permissions.hasLocationPermission()) {
            startAr();
        } else {
            permissions.requestCameraAndLocationPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA});
        }

        // GLSurfaceView has onPause & onResume, call it after all else is in place
        sunSphereView.onResume();

        // queueEvent runs this on the GL thread, where the renderer reads the angles; until it
        // runs both angles are zero and onDrawFrame draws nothing.
        sunSphereView.queueEvent(new Runnable() {
            @Override
            public void run() {
                sunSphereView.getRenderer().setViewAngles(cameraHelper.getHorizontalAngle(), cameraHelper.getVerticalAngle());
            }
        });

        Log.d(TAG, "onResume done");
    }

    @Override
    public void deliverResult(SunCalcResult result) {
        // Results arriving after the activity is finishing or destroyed are dropped; isDestroyed
        // is only checked from API 17, where it exists.
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && isDestroyed())) {
            Log.d(TAG, "onSunDataResult: finishing, ignore");
            return;
        }
        // The same result goes to both the renderer and the time menu.
        sunSphereView.getRenderer().setSunData(result);
        timeFragment.setSunData(result);
    }
}
