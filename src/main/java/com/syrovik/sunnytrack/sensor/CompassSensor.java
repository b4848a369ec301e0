/*
 * Turns orientation sensor events into smoothed azimuth, pitch and roll in degrees for a listener,
 * and also forwards accuracy reports. start registers the best available source, falling back from
 * the rotation vector to the geomagnetic rotation vector and then to accelerometer plus
 * magnetometer. onSensorChanged builds a rotation matrix from whichever source reports, remaps it
 * for the display rotation or flat mode, and adds magnetic declination once a location has been
 * set. It then passes the angles through AngleSmoother. Events are dropped once the activity is
 * gone or finishing.
 */
package com.syrovik.sunnytrack.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.syrovik.sunnytrack.util.ViewUtils;

import java.lang.ref.WeakReference;

/** Class that handles orientation sensors. */
public class CompassSensor implements SensorEventListener {

    private static final String TAG = CompassSensor.class.getSimpleName();

    /**
     * Held weakly so the sensor registration does not keep the activity reachable; each event
     * reads it for the display rotation.
     */
    private final WeakReference<Activity> activityRef;

    private final SensorManager sensorManager;

    private Sensor primarySensor;
    private Sensor secondarySensor;

    private final AngleSmoother angleSmoother;

    private final SharedPreferences preferences;

    private boolean flatMode;
    private Location lastLocation;
    private final OrientationListener listener;

    public CompassSensor(Activity activity, OrientationListener listener) {
        activityRef = new WeakReference<>(activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        angleSmoother = new AngleSmoother();
        this.listener = listener;
    }

    /**
     * Sized for the 4x4 form, which getRotationMatrixFromVector, getRotationMatrix,
     * remapCoordinateSystem and getOrientation all accept.
     */
    private final float[] rotationMatrix = new float[16];
    private final float[] remappedMatrix = new float[16];
    private final float[] rotationVector = new float[4];
    /**
     * Set after the first IllegalArgumentException from getRotationMatrixFromVector; after that
     * only the first four vector components are used.
     */
    private boolean fallbackVectors = false;

    private void updateRotationVector(float[] values) {
        System.arraycopy(values, 0, rotationVector, 0, 4);
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
    }

    public boolean isRunning() {
        return primarySensor != null || secondarySensor != null;
    }

    public void setLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Returns true once a source is registered. The gyroscope preference, on by default, decides
     * whether the fused rotation vector is tried first, and the geomagnetic rotation vector is
     * tried only on API 19 and later.
     */
    public boolean start(boolean flatMode) {
        this.flatMode = flatMode;
        // Unregistering first keeps a repeated start from leaving an earlier registration active
        // alongside the new one.
        stop();
        if (preferences.getBoolean("pref_ar3d_include_gyroscope_sensor", true)) {
            Log.d(TAG, "Sensor layer 1");
            primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (primarySensor != null) {
                if (sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_GAME)) {
                    return true;
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Sensor layer 2");
            primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            if (primarySensor != null) {
                if (sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_GAME)) {
                    return true;
                }
            }
        }
        Log.d(TAG, "Sensor layer 3");
        primarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (primarySensor != null) {
            if (sensorManager.registerListener(this, primarySensor, SensorManager.SENSOR_DELAY_GAME)) {
                secondarySensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (secondarySensor != null) {
                    if (sensorManager.registerListener(this, secondarySensor, SensorManager.SENSOR_DELAY_GAME)) {
                        return true;
                    }
                }
                // The accelerometer alone cannot give an azimuth, so without a magnetometer it is
                // unregistered and start falls through to returning false.
                sensorManager.unregisterListener(this, primarySensor);
            }
        }
        Log.d(TAG, "Sensor unavailable");
        return false;
    }

    public interface OrientationListener {
        void onOrientation(float[] orientation);
        void onAccuracy(int accuracy);
    }

    public void stop() {
        if (primarySensor != null) {
            sensorManager.unregisterListener(this, primarySensor);
            primarySensor = null;
        }
        if (secondarySensor != null) {
            sensorManager.unregisterListener(this, secondarySensor);
            secondarySensor = null;
        }
    }

    private boolean accuracyReceived = false;

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
        // With two sensors, only the magnetometer's accuracy is forwarded; with a single
        // rotation-vector sensor, that sensor's accuracy is forwarded.
        if (secondarySensor == null || sensor.equals(secondarySensor)) {
            accuracyReceived = true;
            Log.d(TAG, "onAccuracyChanged: " + sensor + " with acc " + accuracy);
            listener.onAccuracy(accuracy);
        }
    }

    private final float[] orientationAngles = new float[3];

    private float[] gravityValues;
    private float[] magneticValues;

    @Override
    public void onSensorChanged(SensorEvent event) {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ROTATION_VECTOR:
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    // If no accuracy callback has arrived yet, the event's own accuracy is
                    // reported once so the listener gets a starting value.
                    if (!accuracyReceived) {
                        onAccuracyChanged(event.sensor, event.accuracy);
                    }
                    if (!fallbackVectors) {
                        // When the call throws on a vector longer than four values, the code
                        // switches permanently to copying only the first four.
                        try {
                            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Samsung device error? Will truncate vectors - " + e);
                            fallbackVectors = true;
                            updateRotationVector(event.values);
                        }
                    } else {
                        updateRotationVector(event.values);
                    }
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (!accuracyReceived) {
                        onAccuracyChanged(event.sensor, event.accuracy);
                    }
                    // fall through
                case Sensor.TYPE_ACCELEROMETER:

                    // Readings are cloned before filtering because the filter's first call keeps
                    // the array itself as its state, and event arrays are not to be held on to.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        gravityValues = LowPassFilter.lowPass(event.values.clone(), gravityValues);
                    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magneticValues = LowPassFilter.lowPass(event.values.clone(), magneticValues);
                    }
                    // No matrix can be built until both a gravity reading and a magnetic reading
                    // exist, so earlier events are dropped.
                    if (magneticValues == null) return;
                    if (gravityValues == null) return;

                    float[] I = new float[9];
                    SensorManager.getRotationMatrix(rotationMatrix, I, gravityValues, magneticValues);
                    break;
                default:
                    return;
            }
            final int axisX, axisY;
            // Swaps device axes to match the current display rotation so the angles follow the
            // screen; flat mode and any unknown rotation use X and Z instead.
            if (!flatMode) {
                final int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                        axisX = SensorManager.AXIS_X;
                        axisY = SensorManager.AXIS_Y;
                        break;
                    case Surface.ROTATION_90:
                        axisX = SensorManager.AXIS_Y;
                        axisY = SensorManager.AXIS_MINUS_X;
                        break;
                    case Surface.ROTATION_180:
                        axisX = SensorManager.AXIS_MINUS_X;
                        axisY = SensorManager.AXIS_MINUS_Y;
                        break;
                    case Surface.ROTATION_270:
                        axisX = SensorManager.AXIS_MINUS_Y;
                        axisY = SensorManager.AXIS_X;
                        break;
                    default:
                        axisX = SensorManager.AXIS_X;
                        axisY = SensorManager.AXIS_Z;
                }
            } else {
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Z;
            }

            SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
            SensorManager.getOrientation(remappedMatrix, orientationAngles);

            final float[] anglesTmp = new float[3];
            anglesTmp[0] = (float) Math.toDegrees(orientationAngles[0]);
            anglesTmp[1] = (float) -Math.toDegrees(orientationAngles[1]);
            double roll = Math.toDegrees(orientationAngles[2]);
            if (lastLocation != null) {
                GeomagneticField field = new GeomagneticField((float) lastLocation.getLatitude(),
                        (float) lastLocation.getLongitude(), (float) lastLocation.getAltitude(), System.currentTimeMillis());
                // Declination turns the magnetic heading into a true-north heading for the last
                // known position at the current time.
                anglesTmp[0] += field.getDeclination();
            }
            // Wraps the azimuth into 0..360: -30 becomes 330 and 370 becomes 10.
            anglesTmp[0] = (anglesTmp[0] + 360) % 360;

            // Roll is offset by the display rotation in degrees; with roll 20 and a returned
            // rotation of 90 it becomes 110.
            anglesTmp[2] = (float) (roll + (ViewUtils.getDisplayRotationDegrees(activity))) % 360;

            // The smoother writes its averages back into anglesTmp, so the listener receives that
            // same array.
            listener.onOrientation(angleSmoother.smooth(anglesTmp));
        }
    }
}
