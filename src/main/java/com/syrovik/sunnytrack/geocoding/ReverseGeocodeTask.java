/*
 * Resolves one map position to a postal address off the main thread with the platform Geocoder,
 * and hands the first match to an AddressCallback. The activity is held only weakly, and both the
 * lookup and the callback are skipped once it is gone or finishing. A null result can therefore
 * mean a closed activity, no match, or a failed lookup.
 */
package com.syrovik.sunnytrack.geocoding;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {

    /**
     * Weak so that a pending task does not keep a closed activity in memory.
     */
    private WeakReference<Activity> activityRef;
    private AddressCallback callback;

    public ReverseGeocodeTask(Activity activity, AddressCallback completionCallback) {
        super();
        activityRef = new WeakReference<>(activity);
        callback = completionCallback;
    }

    protected Address doInBackground(LatLng... params) {
        final Activity activity = activityRef.get();
        Address result = null;

        // Geocoder needs a Context, so without a live activity the lookup is skipped and null is
        // returned.
        if (activity != null && !activity.isFinishing()) {
            // Get the position parameter.
            LatLng position = params[0];

            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                // Asks for at most one result; an IOException, such as no network, leaves result
                // null.
                final List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);

                if (addresses != null && addresses.size() > 0) {
                    result = addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    protected void onPostExecute(Address result) {
        // Call back if the activity is still valid.
        final Activity activity = activityRef.get();
        // onPostExecute runs on the main thread, and a null result is still delivered, so the
        // callback must handle null.
        if (activity != null && !activity.isFinishing()) {
            callback.onAddressResolved(result);
        }
    }

    public interface AddressCallback {
        void onAddressResolved(Address result);
    }
}
