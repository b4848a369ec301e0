/*
 * Tracks the device position through the fused location provider, passes each fix to a Listener,
 * and resolves a place name for it in a background task that reports back through
 * onAddressChanged. startTracking registers for updates, first asks for the last known fix, and
 * schedules a restore after 6 seconds that loads the fix saved in SharedPreferences if none has
 * arrived. stopTracking unregisters, saves the current fix for the next start, drops the listener
 * and cancels the pending restore. Every fix, from any of these three sources, passes through
 * updateLocation.
 */
package com.syrovik.sunnytrack.location;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.syrovik.sunnytrack.util.LocationUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Captures location updates, and can restore the previous location from the app's
 * SharedPreferences if no location arrives within 6 seconds.
 */
public class LocationTracker {

    /**
     * onLocationChanged fires for each accepted fix. onAddressChanged fires when a lookup
     * finishes, even when no name was found, after which getLastAddress returns the new value.
     */
    public interface Listener {
        void onLocationChanged(Location location);
        void onAddressChanged();
    }

    private final WeakReference<Activity> activityRef;
    private final SharedPreferences prefs;
    private Listener listener;
    private final FusedLocationProviderClient locationClient;
    private final Runnable timeoutTask;
    private final LocationRequest locationRequest;
    private final LocationCallback locationCallback;
    /**
     * Created on the first startTracking, so it is bound to that thread's Looper and reused
     * afterwards.
     */
    private Handler handler;

    private Location lastLocation;
    /**
     * Place name from the latest finished lookup; null until one succeeds, and set back to null by
     * a lookup that finds nothing.
     */
    private String lastAddress;

    public LocationTracker(Activity activity) {
        activityRef = new WeakReference<>(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        timeoutTask = new LastLocationRestorer();

        locationRequest = LocationRequest.create();
        // Updates are wanted about every 5 seconds but accepted as often as every 1 second.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Only the newest fix of a batch is used; empty results are ignored.
                if (result != null) {
                    Location location = result.getLastLocation();
                    if (location != null) {
                        updateLocation(location);
                    }
                }
            }
        };
    }

    /**
     * Lets the static AddressLookupTask reach the activity without holding the activity itself.
     */
    private WeakReference<Activity> getActivityRef() { return activityRef; }

    /**
     * Set the current location to the new location and look up its place name.
     */
    private void updateLocation(Location location) {
        if (location == null)
            return;

        // Stored before notifying, so a listener that calls getLastLocation sees the new fix.
        lastLocation = location;

        if (listener != null)
            listener.onLocationChanged(lastLocation);

        // A new lookup starts for every fix, so lastAddress lags behind lastLocation until it
        // completes.
        new AddressLookupTask(this).execute(lastLocation);
    }

    private void updateAddress(String address) {
        lastAddress = address;
        if (listener != null)
            listener.onAddressChanged();
    }

    public Location getLastLocation() { return lastLocation; }
    public String getLastAddress() { return lastAddress; }

    /**
     * Start listening for location updates
     * Also restore the previous location as the starting location in case GPS isn't fast enough.
     */
    public void startTracking(Listener changeListener) {
        // Removes any previous registration and saves the current fix first, so a second call does
        // not register the callback twice.
        stopTracking();

        // Set before the requests below so that the very first fix already reaches the new
        // listener.
        listener = changeListener;
        locationClient.getLastLocation().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location l) {
                if (l != null) {
                    updateLocation(l);
                }
            }
        });

        // Both this and the getLastLocation request above feed updateLocation, and whichever
        // answers first becomes lastLocation.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Removing a still-pending restore stops repeated starts from queueing two restores.
        if (handler == null)
            handler = new Handler();
        else
            handler.removeCallbacks(timeoutTask);

        // Restore last actual location if new location fails to be set within 6 seconds.
        handler.postDelayed(timeoutTask, 6000);
    }

    public void stopTracking() {
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }

        // Save the current location for next startup
        if (lastLocation != null) {
            // Coordinates are stored as strings and parsed back with Double.parseDouble on
            // restore; apply writes in the background.
            prefs.edit()
                    .putString("PREF_LASTLOC_LAT", String.valueOf(lastLocation.getLatitude()))
                    .putString("PREF_LASTLOC_LNG", String.valueOf(lastLocation.getLongitude()))
                    .putString("PREF_LASTLOC_PROVIDER", lastLocation.getProvider())
                    .apply();
        }

        // Cleared so that lookups finishing after the stop update lastAddress without notifying
        // anyone.
        listener = null;

        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /**
     * Restore the saved location if no location has been found yet
     */
    private class LastLocationRestorer implements Runnable {

        public void run() {
            // Runs 6 seconds after startTracking and does nothing if a real fix has arrived by
            // then. A restored fix goes through updateLocation like a live one, so it also gets an
            // address.
            if (lastLocation == null) {
                String lastLat = prefs.getString("PREF_LASTLOC_LAT", null);
                String lastLon = prefs.getString("PREF_LASTLOC_LNG", null);
                if (lastLat != null && lastLon != null) {
                    // Skip this if there is no cached value of the old location.
                    String provider = prefs.getString("PREF_LASTLOC_PROVIDER", null);
                    // Only latitude, longitude and provider were saved, so accuracy, time and the
                    // other fields keep the Location defaults.
                    Location loc = new Location(provider);
                    loc.setLatitude(Double.parseDouble(lastLat));
                    loc.setLongitude(Double.parseDouble(lastLon));
                    updateLocation(loc);
                }
            }
        }
    }

    /**
     * Lookup the place name for the detected location
     */
    private static class AddressLookupTask extends AsyncTask<Location, Void, String> {

        /**
         * Weak so that a slow geocoder call does not keep the tracker, and through it the
         * activity, alive.
         */
        private final WeakReference<LocationTracker> trackerRef;

        AddressLookupTask(LocationTracker tracker) {
            super();
            trackerRef = new WeakReference<>(tracker);
        }

        protected String doInBackground(Location... params) {
            LocationTracker tracker = trackerRef.get();
            if (tracker == null)
                return null;

            Activity activity = tracker.getActivityRef().get();
            if (activity == null)
                return null;

            Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
            try {
                Location location = params[0];
                final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    // The single result requested is turned into a place name by LocationUtils.
                    return LocationUtils.getPlaceName(addresses.get(0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            LocationTracker tracker = trackerRef.get();
            if (tracker == null)
                return;

            // Null is passed on as well when no name was found, so updateAddress clears the
            // previous name.
            tracker.updateAddress(result);
        }
    }
}
