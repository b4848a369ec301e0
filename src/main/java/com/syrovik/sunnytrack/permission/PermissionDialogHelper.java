package com.syrovik.sunnytrack.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.syrovik.sunnytrack.R;

/**
 * Tracks the settings dialog it shows for one activity, so that a runtime permission request is
 * skipped while that dialog is up.
 */
public class PermissionDialogHelper {
	private static final String TAG = PermissionDialogHelper.class.getSimpleName();

	private final Activity activity;

	/**
	 * Reference to the current settings dialog; permissions are not requested again while it is showing.
	 */
	private AlertDialog dialog = null;

	public PermissionDialogHelper(Activity activity){
		this.activity = activity;
	}

	/**
	 * Display the details settings for this app, so that the user can change permissions manually.
	 */
	private void openAppSettings(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	/**
	 * Shows a dialog to navigate the user to the details settings for this app, so that the user can change permissions manually.
	 * Whether the user confirms or cancels, the activity calling this method will be finished.
	 * @param title - The title (@StringRes)
	 * @param message - The message (@StringRes)
	 */
	public void showSettingsDialog(int title, int message){
		dialog = new MaterialAlertDialogBuilder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared before leaving. The cancel path keeps the reference, but the
						// request check also needs isShowing(), so a dismissed dialog does not
						// block later requests.
						PermissionDialogHelper.this.dialog = null;
						openAppSettings();
						// Finished right after the settings screen is started, so the activity
						// does not stay open behind it.
						activity.finish();
					}
				})
				.setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setCancelable(false)
				.create();
		dialog.show();
	}

	/**
	 * Checks if android.permission.CAMERA has been granted.
	 * @return Whether CAMERA has been granted
	 */
	public boolean hasCameraPermission(){
		return androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks if either android.permission.ACCESS_FINE_LOCATION or android.permission.ACCESS_COARSE_LOCATION has been granted.
	 * @return Whether FINE_LOCATION or COARSE_LOCATION has been granted
	 */
	public boolean hasLocationPermission(){
		// Either grant is enough, so true does not mean fine location is available.
		return androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks again for the location permission when the screen comes back without it.
	 */
	public void onResume(){
		if (!hasLocationPermission()) {
			requestCameraAndLocationPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		}
	}

	/**
	 * Shows the OS runtime permission dialog if a permission dialog is not already being shown.
	 * @param permissions - The permissions string array that should be requested from the user.
	 */
	public void requestCameraAndLocationPermission(String[] permissions){
		// Only a dialog that is still on screen blocks the request. A leftover reference to a
		// dismissed dialog does not.
		if (dialog != null && dialog.isShowing()) {
			Log.d(TAG, "requestCameraAndLocationPermission not requesting again");
			return;
		}
		androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 9234);
	}
}
