/*
 * Location helpers: a check that GPS or network location is switched on, which otherwise shows a
 * dialog leading to system settings, and routines that turn Address, Location and LatLng values
 * into display strings.
 */
package com.syrovik.sunnytrack.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.google.android.gms.maps.model.LatLng;
import com.syrovik.sunnytrack.R;

import java.util.Locale;

public class LocationUtils {
	/**
	 * Returns false and shows the dialog only when a LocationManager exists and both GPS and
	 * network providers are off; a null manager counts as available. With finishOnCancel the
	 * dialog cannot be dismissed by back or an outside touch, so cancel is the only way out and it
	 * ends the activity.
	 */
	public static boolean checkLocationServices(final Activity activity, final boolean finishOnCancel){
		LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		if(lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			new MaterialAlertDialogBuilder(activity)
					.setTitle(R.string.msgtitle_location_services_deactivated)
                    .setMessage(R.string.msg_location_services_deactivated)
                    .setNegativeButton(R.string.dialog_text_cancel, (dialog,which) -> {
                        if(finishOnCancel){
                            activity.finish();
                        }
                        else {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.dialog_text_settings, (dialog,which) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setCancelable(!finishOnCancel)
                    .show();
			// The result reflects the state before the dialog; going to settings does not rerun
			// this check, so callers must check again later.
			return false;
		}
		return true;
	}

	public static String addressToString(Address address){
		StringBuilder addrsb = new StringBuilder();
		// Lines run from 0 to getMaxAddressLineIndex inclusive; with index -1 the loop is skipped
		// and an empty string comes back. Two lines "A" and "B" give "A, B".
		for(int i = 0; i <= address.getMaxAddressLineIndex(); i++){
			if(i >= 1)
				addrsb.append(", ");
			addrsb.append(address.getAddressLine(i));
		}
		return addrsb.toString();
	}

	/**
	 * Falls back from locality to sub-admin area to admin area, then to the last address line, and
	 * returns null only when none of these exists.
	 */
	public static String getPlaceName(Address address){
		if(address.getLocality() != null){
			return address.getLocality();
		}
		else if(address.getSubAdminArea() != null){
			return address.getSubAdminArea();
		}
		else if(address.getAdminArea() != null){
			return address.getAdminArea();
		}
		else {
			// An address without lines (max index -1) has no name.
			return address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(address.getMaxAddressLineIndex());
		}
	}

	/**
	 * Locale.ENGLISH keeps a dot as the decimal separator on any device; four decimals, so
	 * 48.13743, 11.57549 becomes "48.1374, 11.5755".
	 */
	private static String formatCoordinates(double lat, double lng){
		return String.format(Locale.ENGLISH, "%.4f, %.4f", lat, lng);
	}

	public static String formatLocation(Location location){
		return formatCoordinates(location.getLatitude(), location.getLongitude());
	}

	public static String formatLatLng(LatLng latLng){
		return formatCoordinates(latLng.latitude, latLng.longitude);
	}
}
