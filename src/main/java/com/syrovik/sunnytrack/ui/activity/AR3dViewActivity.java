/*
 * Shows the back camera's live preview with the sun path drawn over it, placed by the last known
 * location and the time chosen in the bottom time menu. onResume registers this activity as the
 * surface callback and calls startCameraAndSensors. That method requests permissions when they are
 * missing, opens the camera, passes its field of view to the sun path view, starts the sensors and
 * checks the location providers. The preview starts from whichever happens last, camera open or
 * surfaceCreated, coordinated by surfaceReady. sensorsStarted blocks repeated starts until onPause
 * clears it, stops the preview and releases the camera. Each location or time change recalculates
 * SunData and hands the same object to the view and the time menu.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.track.lib.engine.SunCalculator;
import app.track.lib.engine.sensors.LocationHelper;
import app.track.lib.engine.sensors.SensorHelper;
import app.track.lib.model.SunData;
import app.track.lib.ui.dialog.DialogHelper;
import app.track.lib.util.AddressFormatter;
import app.track.lib.util.ThemeUtils;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.fragment.BottomTimeMenuFragment;
import com.syrovik.sunnytrack.ui.view.AR3dSunPathView;

import java.io.IOException;
import java.util.Calendar;

public class AR3dViewActivity extends AppCompatActivity
        implements SensorHelper.Listener, LocationHelper.Listener, SurfaceHolder.Callback, BottomTimeMenuFragment.OnTimeChangedListener {

    public static final String TAG = AR3dViewActivity.class.getSimpleName();

    private SensorHelper sensorHelper;
    private LocationHelper locationHelper;
    private SharedPreferences prefs;
    private boolean calibrationShown = false;
    private boolean surfaceReady = false;
    private boolean sensorsStarted = false;

    private BottomTimeMenuFragment timeMenuFragment;

    private AR3dSunPathView sunPathView;
    private LinearLayout waitingInfoBox;
    private TextView locationText;

    private Camera mCamera;
    private int cameraId;
    private SurfaceView surfaceView;
    private  SurfaceHolder surfaceHolder;

    private AlertDialog permissionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Fullscreen is the default when the preference is unset. The window feature must be
        // requested before setContentView below, because Android refuses feature requests once
        // content has been added.
        if (prefs.getBoolean("pref_ar3d_fullscreen", true)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Without fullscreen, API 19 and later get a translucent status bar; older versions
            // keep the normal one.
            if (Build.VERSION.SDK_INT >= 19)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_ar3dview);

        // The time menu fragment supplies the Calendar used for every sun calculation and also
        // receives each computed SunData.
        timeMenuFragment = (BottomTimeMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);

        // SensorHelper reports to this activity through onOrientationChanged. LocationHelper
        // listeners are added only later, in checkLocationAndStartSensors, once the location
        // providers are confirmed enabled.
        sensorHelper = new SensorHelper(this, this);
        locationHelper = new LocationHelper(this);

        sunPathView = (AR3dSunPathView) findViewById(R.id.ar3d_sun_path_view);

        waitingInfoBox = (LinearLayout) findViewById(R.id.llInfoboxWaitingForLocation);
        locationText = (TextView) findViewById(R.id.tvMyLocation);

        surfaceView = (SurfaceView) findViewById(R.id.svCameraView);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared so that the next onResume runs the full start sequence again, including the
        // permission and location-provider checks.
        sensorsStarted = false;

        if (mCamera != null) {
            // The preview is stopped before the camera is released. The callback is removed so
            // surface events don't reach the paused activity; onResume adds it again.
            stopCameraPreview2();
            surfaceView.setVisibility(View.GONE);
            surfaceHolder.removeCallback(this);
            mCamera.release();
        }

        sensorHelper.stop();
        locationHelper.stop();
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        // 981 is the request code passed to requestPermissions in startCameraAndSensors. Indices 0
        // and 1 follow that request's order, fine location then camera, and both must be granted.
        if (permsRequestCode == 981) {
            if (grantResults.length >= 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startCameraAndSensors();
            } else {
                // Permissions denied, showing dialog
                permissionDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.msgtitle_permissions_needed)
                        .setMessage(R.string.msg_why_ar3d_permissions_needed)
                        .setPositiveButton(R.string.dialog_text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared first so the pending-dialog check in
                                // startCameraAndSensors doesn't return early while this dialog is
                                // still closing; the retry requests permissions again if they are
                                // still missing.
                                permissionDialog = null;
                                startCameraAndSensors();
                            }
                        })
                        .setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is not cancelable, so Cancel, which closes the
                                // activity, is the only other way out of it.
                                finish();
                            }
                        }).setCancelable(false).create();
                permissionDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

            // The holder is fetched and configured on each resume; surfaceCreated and
            // surfaceDestroyed then keep surfaceReady in step with the surface.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            surfaceHolder.setSizeFromLayout();

            surfaceHolder.addCallback(this);
        startCameraAndSensors();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location shows the waiting box and leaves the location text and the sun data as
        // they were.
        waitingInfoBox.setVisibility(location == null ? View.VISIBLE : View.GONE);
        if (location != null) {
            updateLocationText();
            updateSunInfo();
        }
    }

    @Override
    public void onTimeChanged(Calendar calendar) {
        updateSunInfo();
    }

    @Override
    public void onOrientationChanged(float deg[]) {
        // Orientation angles in degrees go straight to the view, and invalidate forces a redraw on
        // every sensor update.
        sunPathView.setSensorDataDeg(deg);
        sunPathView.invalidate();
    }

    @Override
    public void onLocationTextRefresh() {
        updateLocationText();
    }

    private void updateLocationText() {
        // The text is the formatted last location, plus the geocoded address on a second line once
        // LocationHelper has one.
        String locationReadable = AddressFormatter.format(locationHelper.getLastLocation());
        String address = locationHelper.getAddress();

        if (address != null)
            locationReadable += "\n" + address;

        if (locationText.getVisibility() != View.VISIBLE) {
            locationText.setVisibility(View.VISIBLE);
        }
        locationText.setText(locationReadable);
    }

    private void updateSunInfo() {
        // Both a location and a calendar are required; if either is missing the method returns and
        // the view keeps its previous sun data.
        Location location = locationHelper.getLastLocation();
        if (location == null) {
            Log.d(TAG, "refreshSunInfoData: loc null, return");
            return;
        }

        Calendar calendar = timeMenuFragment.getCalendar();
        if (calendar == null) {
            Log.d(TAG, "refreshSunInfoData: time null, return");
            return;
        }

        // Reaching this point means a location exists, so the waiting box is hidden whichever
        // caller triggered the update.
        waitingInfoBox.setVisibility(View.GONE);

        // Latitude, longitude and the chosen calendar go into one request, and the single SunData
        // result is shared by the view and the time menu.
        SunData sunData = SunCalculator.calculate(new SunData.DataVersion(location.getLatitude(), location.getLongitude(), calendar));

        sunPathView.setSunData(sunData);
        timeMenuFragment.setSunData(sunData);
    }

    private synchronized void startCameraAndSensors() {

        // The synchronized modifier and this flag keep the sequence from running twice, for
        // example from onResume and a permission dialog's OK. The flag is set only at the very
        // end, so every early return below lets a later call retry.
        if (sensorsStarted) return;

        // Location (fine or coarse) and camera permissions are needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

            // Permissions count as missing when neither fine nor coarse location is granted, or
            // when the camera is not (&& binds tighter than ||). Example: coarse location and
            // camera granted without fine location goes to the else branch. A denial dialog still
            // on screen stops a second request, and a dialog that is no longer showing is dropped.
            if (permissionDialog != null) {
                if (!permissionDialog.isShowing())
                    permissionDialog = null;
                else
                    return;
            }

            // Permissions not granted, request them.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CAMERA
                    }, 981
            );
        } else {
            // Open back-facing camera
            try {
                // openBackCamera also stores cameraId, which setCameraDisplayOrientation reads
                // later. Camera.open throws if the camera can't be opened, which lands in the
                // catch below.
                mCamera = openBackCamera();

                // A device without a back camera gets the error dialog, but the method goes on.
                // The mCamera checks skip the field-of-view and preview steps, and the sensors
                // still start.
                if (mCamera == null) {
                    showErrorDialog(R.string.msg_no_back_facing_camera_found);
                }

            } catch (Exception e) {
                // Any failure while opening ends the sequence with sensorsStarted still false.
                System.out.println("Error occured in onResume(): " + e.toString());
                showErrorDialog(R.string.msg_camera_error);
                return;
            }

            surfaceView.setVisibility(View.VISIBLE);

            if (mCamera != null) {
                // In landscape the angles are passed as reported; in portrait they are swapped, so
                // the view's horizontal field gets the camera's vertical angle.
                float FOV_H = mCamera.getParameters().getHorizontalViewAngle();
                float FOV_V = mCamera.getParameters().getVerticalViewAngle();

                // swap H and V
                if (this.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE)
                    sunPathView.setFieldOfView(FOV_H, FOV_V);
                else
                    sunPathView.setFieldOfView(FOV_V, FOV_H);
            }

            // Starts the preview only if the surface already exists; otherwise surfaceCreated
            // starts it once the surface appears.
            if (surfaceReady && mCamera != null) {
                // Kickoff background camera preview
                startCameraPreview2();
            }

            // A sensor failure ends with an error dialog that closes the activity, and
            // sensorsStarted stays false.
            if (!sensorHelper.start()) {
                showErrorDialog(R.string.msg_sensor_init_error);
                return;
            }

            checkLocationAndStartSensors();
            // Set even when checkLocationAndStartSensors stopped at the location-services dialog.
            // Going to system settings pauses the activity, which clears the flag, so the check
            // runs again on return.
            sensorsStarted = true;
        }
    }

    private synchronized void startCameraPreview2() {
        try {
            // Orientation is set before the surface is attached and the preview starts. Only the
            // IOException from setPreviewDisplay is caught here.
            setCameraDisplayOrientation();
            mCamera.setPreviewDisplay(surfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error occured in startCameraPreview(): " + e.toString());
        }
    }

    private synchronized void stopCameraPreview2() {
        try {
            // Any exception is swallowed so that onPause can go on to release the camera.
            mCamera.stopPreview();
        } catch (Exception e) {
            Log.e(TAG, "Error occured in stopCameraPreview(): " + e.toString());
        }
    }

    public void setCameraDisplayOrientation(){
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Examples: a back camera at 90 with display rotation 0 gives (90 - 0 + 360) % 360 = 90,
        // and at rotation 270 gives (90 - 270 + 360) % 360 = 180. A front camera at 270 with
        // rotation 90 gives (270 + 90) % 360 = 0, mirrored to (360 - 0) % 360 = 0.
        int degrees = ThemeUtils.getDisplayRotation(this);

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    private void checkLocationAndStartSensors() {

        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // A missing LocationManager skips the check. The dialog appears only when both the GPS and
        // the network provider are off, and returning here leaves no location listener registered.
        if ( manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER )
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER )) {
            new AlertDialog.Builder(this).
                    setTitle(R.string.msgtitle_location_services_deactivated).
                    setMessage(R.string.msg_location_services_deactivated).
                    setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).
                    setPositiveButton(R.string.dialog_text_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ));
                        }
                    }).
                    setCancelable(false).
                    show();
            return;
        }

        // The cached location is pushed through onLocationChanged right away, so the screen shows
        // either that location or the waiting box before the first update.
        onLocationChanged(locationHelper.getLastLocation());

        locationHelper.addListener(this);

        // The calibration tip is scheduled once per activity instance, one second after start, and
        // skipped if the activity is finishing by then. It is passed its own preference key.
        if (!calibrationShown) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    DialogHelper.showTipOnce(AR3dViewActivity.this, prefs, "info_win_ar3dv_calibr_showagain",
                            R.drawable.ic_sensor_calibration,
                            R.string.info_window_ar3dview_calibration_text);
                }
            }, 1000);
            calibrationShown = true;
        }
    }

    private void showErrorDialog(int stringResId) {
        // Non-cancelable and with only a Cancel button, so every error shown here ends by closing
        // the activity.
        new AlertDialog.Builder(this).
                setTitle(R.string.error).
                setMessage(stringResId).
                setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AR3dViewActivity.this.finish();
                    }
                }).
                setCancelable(false).
                show();
    }

    /** Opens the first back-facing camera, or returns null if there is none. */
    private Camera openBackCamera(){
        int cameraCount;
        Camera cam = null;
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        // The loop stops at the first back-facing camera by index. cameraId is written only when
        // one is found; with none, it keeps its previous value.
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, camInfo );
            if ( camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                cameraId = camIdx;
                cam = Camera.open(cameraId);
                break;
            }
        }
        return cam;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Records the surface as usable; if the camera opened first, the preview starts now.
        surfaceReady = true;
        if (mCamera != null)
            startCameraPreview2();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that startCameraAndSensors won't attach a preview to a destroyed surface.
        surfaceReady = false;
    }

}
