package com.syrovik.sunnytrack.ui.main;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The AddressSearcher class is used to trigger an address (Geocoder) search and return results.
 * AddressSearcher executes an AsyncTask that performs the search and sends the results to
 * MainActivity.
 */
class AddressSearcher {

    /**
     * The activity is held strongly here, but each task receives only a weak reference to it.
     */
    private MainActivity activity;
    private GeocodeTask task;


    /**
     * Creates a searcher delivering its results to the given MainActivity.
     *
     * @param activity The MainActivity that receives the search results
     */
    AddressSearcher(MainActivity activity) {

        this.activity = activity;
    }


    /**
     * Runs an address search with the given search string, cancelling any previous search.
     *
     * @param address The search string to be used for a new address search
     */
    void search(String address) {

        // Cancel any previously started search.
        if (task != null) {
            // A task cancelled this way gets onCancelled instead of onPostExecute, so results of
            // an older search never replace those of a newer one.
            task.cancel(true);
        }

        // Start a new Geocoder search.
        task = new GeocodeTask(activity);
        // A new task is created for every search, because an AsyncTask instance can be executed
        // only once.
        task.execute(address);
    }


    /**
     * GeocodeTask implements an AsyncTask that runs a Geocoder address search using a search
     * string and passes the found addresses to the MainActivity.
     */
    private static class GeocodeTask extends AsyncTask<String, Void, List<Address>> {

        // Using a WeakReference instead of a direct reference avoids keeping a reference to the
        // MainActivity after it has been closed.
        private WeakReference<MainActivity> activityRef;


        /**
         * Instantiate the AsyncTask with a weak reference to the MainActivity to avoid memory
         * leaks.
         *
         * @param activity The MainActivity that receives the search results
         */
        GeocodeTask(MainActivity activity) {

            activityRef = new WeakReference<>(activity);
        }


        /**
         * Searches the Geocoder for addresses matching the search string.
         *
         * @param params The search string to pass to Geocoder for the address search
         * @return The found addresses, an empty list if none were found, or null if the
         * activity is gone or the search failed
         */
        @Override
        protected List<Address> doInBackground(String... params) {

            // This checks the activity before the blocking geocoder call, so no lookup starts for
            // a closed screen.
            Activity a = activityRef.get();

            // If the activity was closed, exit early.
            if (a == null || a.isFinishing()) {
                return null;
            }

            Geocoder geocoder = new Geocoder(a);
            try {
                // Call the Geocoder getFromLocationName() method using up to 7 responses to
                // prevent flooding the list with too many options.
                List<Address> returnList = geocoder.getFromLocationName(params[0], 7);
                // The returned address list may be null without an exception being thrown.
                if (returnList == null || returnList.size() == 0) {
                    // Treat no results the same as a null result and return an empty list.
                    return new ArrayList<>();
                }
                return returnList;
            } catch (Exception e) {
                e.printStackTrace();
                // null marks a failed search, as opposed to an empty list for no matches. Both
                // reach showSearchResults unchanged.
                return null;
            }
        }


        /**
         * Passes the address search results to the MainActivity.
         *
         * @param addresses The list of addresses that were returned by the address (geocode) lookup
         */
        @Override
        protected void onPostExecute(List<Address> addresses) {

            // Exit if there is no reference to the activity.
            if (activityRef == null) {
                return;
            }
            MainActivity a = activityRef.get();
            // Exit if the MainActivity is no longer available or if it is in the process of
            // finishing.
            if (a == null || a.isFinishing()) {
                // The activity is checked again, because it may have finished while the search was
                // running.
                return;
            }
            // onPostExecute runs on the main thread, so the activity can update its views
            // directly.
            a.showSearchResults(addresses);
        }
    }
}
