package com.syrovik.sunnytrack.ui.ar3d;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.io.IOException;
import java.util.List;

/**
 * Holds at most one open Camera. The preview starts from whichever call comes second: opening the
 * camera or receiving the surface.
 */
class CameraController {
    private static final String TAG = CameraController.class.getSimpleName();

    private final AR3DViewActivity activity;

    private Camera camera;
    private SurfaceHolder previewHolder;
    private float horizontalAngle;
    private float verticalAngle;

    /**
     * Creates a new CameraController for the specified activity.
     * @param activity the AR3DViewActivity to hook up to
     */
    CameraController(AR3DViewActivity activity){
        this.activity = activity;
    }

    /**
     * Stores the preview display and starts the preview if the camera is open.
     * @param previewHolder the SurfaceHolder where the camera preview will be rendered
     */
    void setReadyPreviewDisplay(SurfaceHolder previewHolder) {
        Log.d(TAG, "setReadyPreviewDisplay");

        // The holder is kept so that a later openCamera can start the preview on it.
        this.previewHolder = previewHolder;

        // If the camera has been initialized, start the preview immediately.
        if (isCameraOpen() && null != previewHolder) {
            startPreviewOnDisplay(previewHolder);
        }
    }

    // Does the work to set the preview on the display
    private void startPreviewOnDisplay(SurfaceHolder previewHolder) {
        Log.d(TAG, "startPreviewOnDisplay");

        // A failed setPreviewDisplay is only logged, so the camera stays open with no preview
        // running.
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not set preview display for starting camera preview", e);
        }
    }

    /**
     * Gets the camera's horizontal viewing angle.
     * @return the camera's horizontal viewing angle in degrees
     */
    float getHorizontalAngle(){
        return horizontalAngle;
    }

    /**
     * Gets the camera's vertical viewing angle.
     * @return the camera's vertical viewing angle in degrees
     */
    float getVerticalAngle(){
        return verticalAngle;
    }

    /**
     * Gets a value that indicates whether the camera is currently initialized.
     * @return a value that indicates whether the camera is currently initialized
     */
    boolean isCameraOpen(){
        return camera != null;
    }

    /**
     * Connects to the back-facing camera and starts the preview on the ready preview display, if any.
     * @return true if the camera was accessible, otherwise false
     */
    synchronized boolean openCamera() {
        Log.d(TAG, "openCamera");

        // Opening twice throws instead of replacing the handle, so releaseCamera must run before
        // reopening.
        if (null != camera) {
            throw new RuntimeException("Camera already initialized");
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        try {
            // Get an instance of the camera
            int numberOfCameras = Camera.getNumberOfCameras();
            // The first back-facing camera wins. If there is none, camera stays null and the check
            // below reports it.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo.facing) {
                    this.camera = Camera.open(i);
                    break;
                }
            }
        } catch (Exception exception) {
            // A failure while listing or opening cameras leaves camera null, shows an error and
            // reports false.
            Log.e(TAG, "Exception thrown in openCamera()", exception);

            this.activity.showErrorDialog(R.string.msg_camera_error);
            return false;
        }

        if (null == camera) {
            Log.e(TAG, "No back-facing camera found");
            this.activity.showErrorDialog(R.string.msg_no_back_facing_camera_found);
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous-video focus is set only when supported; otherwise the default parameters stay
        // as they are.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            // set the focus mode
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

            // set Camera parameters
            camera.setParameters(params);
        }

        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Outside landscape the two view angles are swapped, so the getters follow the screen's
        // axes rather than the parameters' axes.
        horizontalAngle = isLandscape ? params.getHorizontalViewAngle() : params.getVerticalViewAngle();
        verticalAngle = isLandscape ? params.getVerticalViewAngle() : params.getHorizontalViewAngle();

        // Ensure we set the camera display orientation to match the current
        // display orientation
        int displayRotationDegrees = ViewUtils.getDisplayRotationDegrees(this.activity);
        int cameraDisplayOrientation;

        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
            cameraDisplayOrientation = (cameraInfo.orientation + displayRotationDegrees) % 360;
            cameraDisplayOrientation = (360 - cameraDisplayOrientation) % 360; // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the result non-negative, because Java's % keeps the dividend's
            // sign. Example: sensor 90, display 270 gives (90 - 270 + 360) % 360 = 180.
            cameraDisplayOrientation = (cameraInfo.orientation - displayRotationDegrees + 360) % 360;
        }

        camera.setDisplayOrientation(cameraDisplayOrientation);

        // If the surface was ready first, the preview starts here; otherwise
        // setReadyPreviewDisplay starts it later.
        if (null != previewHolder) {
            startPreviewOnDisplay(previewHolder);
        }

        return true;
    }

    /**
     * Releases all camera resources.
     */
    synchronized void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release. Nulling camera afterwards makes isCameraOpen
            // false and lets openCamera run again.
            camera.stopPreview();

            // release the camera
            camera.release();
            camera = null;

            Log.d(TAG, "releaseCamera -- done");
        }
    }
}
