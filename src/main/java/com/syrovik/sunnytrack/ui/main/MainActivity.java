/*
 * Runs the main map screen: it shows the sun's position for the camera target or, in shadow mode,
 * the shadows cast by objects the user places on the map. onCreate() builds preferences, sensors,
 * search, drawer and restored state, and onMapReady() finishes setup once the map exists; methods
 * that touch the map directly rely on that order. Camera idle, time changes and newly placed
 * objects all call refreshSunData(), which stores the camera target and wakes the
 * BackgroundExecutor. The executor pulls parameters through nextRequest() and hands results to
 * deliverResult(), which redraws the overlay or the shadow lines and updates the time menu.
 * shadowModeActive, shadowObjects and locationListener are the shared state that most handlers
 * read.
 */
package com.syrovik.sunnytrack.ui.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.vending.licensing.ServerManagedPolicy;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.dialog.CalibrationDialog;
import com.syrovik.sunnytrack.dialog.InfoWindowHelper;
import com.syrovik.sunnytrack.dialog.RateAppHelper;
import com.syrovik.sunnytrack.geocoding.ReverseGeocodeTask;
import com.syrovik.sunnytrack.location.LocationTracker;
import com.syrovik.sunnytrack.model.MapPoint;
import com.syrovik.sunnytrack.model.SavedCameraPosition;
import com.syrovik.sunnytrack.model.SolarDay;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.executor.BackgroundExecutor;
import com.syrovik.sunnytrack.sensor.CompassSensor;
import com.syrovik.sunnytrack.util.IntentUtils;
import com.syrovik.sunnytrack.util.LocationUtils;
import com.syrovik.sunnytrack.util.Telemetry;
import com.syrovik.sunnytrack.util.TimeFormatter;
import com.syrovik.sunnytrack.util.ViewUtils;
import com.syrovik.sunnytrack.ui.ar3d.AR3DViewActivity;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.help.HelpActivity;
import com.syrovik.sunnytrack.ui.mysunnytracks.MySunnytracksActivity;
import com.syrovik.sunnytrack.ui.settings.SettingsActivity;
import com.syrovik.sunnytrack.ui.sundata.SunDataActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
    implements
        com.google.android.gms.maps.OnMapReadyCallback,
        TimeMenuFragment.OnTimeChangedListener,
        BackgroundExecutor.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleMap.OnCameraMoveStartedListener,
        CompassSensor.OrientationListener,
        GoogleMap.OnCameraIdleListener {

    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Fallback camera target, used when no saved position exists or when the initial-position
     * preference asks for the world map; it is built without a zoom, so the builder's default zoom
     * applies.
     */
    private static final LatLng DEFAULT_CAMERA_TARGET = new LatLng(51.50530, -0.07550);

    //for location search
    private static final String[] SEARCH_SUGGESTIONS = {};

    /**
     * Each ordinal is stored in the suggestion cursor's "type" column, and onSuggestionClick
     * compares it with GEO_COORDS.ordinal() to decide which text column becomes the query.
     */
    private enum SearchSuggestionType {
        GEO_COORDS,
        SUGGESTED_PLACE
    }

    /**
     * Counts map clicks that toggle the screen chrome; it cycles 0, 1, 2 in sun mode and 0, 1 in
     * shadow mode.
     */
    private int viewMode = 0;
    /**
     * A non-null value means location tracking is active. The my-location button reads it as its
     * state, onPause() keeps it so tracking can resume, and onCameraMoveStarted() sets it back to
     * null.
     */
    private LocationTracker.Listener locationListener = null;

    /**
     * Camera position that onMapReady() applies; it comes from the saved position, the default
     * target, or the latest location fix.
     */
    private CameraPosition cameraPosition;

    private RelativeLayout contentRoot;
    private LinearLayout topContainer;
    private Toolbar toolbar;
    private SearchView searchView;
    private ProgressBar searchProgress;
    private androidx.cursoradapter.widget.SimpleCursorAdapter suggestionsAdapter;
    private FloatingActionButton saveFab, mapLayersFab, myLocationFab;

    private TimeMenuFragment timeFragment;
    private SupportMapFragment mapFragment;
    private MapSunCircleOverlayView sunCircleOverlay;
    private CalibrationDialog calibrationDialog;

    /**
     * Null until onMapReady() delivers the map. Code that can run earlier checks for null; code
     * reached only from onMapReady() onward uses it directly.
     */
    GoogleMap map;
    /**
     * Set when the activity is recreated from saved state, so onMapReady() restores the last used
     * map type instead of the initial-type preference.
     */
    private boolean mapRestored;

    private SharedPreferences prefs;
    private LocationTracker locationProvider;
    private CompassSensor compassHelper;
    private AddressSearcher geocodeHelper;
    private BackgroundExecutor sunDataLoader;
    /**
     * Written by refreshSunData() and read by nextRequest() when the executor asks for work; null
     * until the first refresh with a ready map.
     */
    private LatLng latestSunDataLatLng;

    private boolean shadowModeActive;
    private String lastAddressText;

    private DrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerMenu;
    /**
     * Drawer position chosen by the user; it is acted on in onDrawerClosed() and then reset to
     * null.
     */
    private Integer pendingDrawerItem;

    private com.google.android.vending.licensing.LicenseChecker licenseChecker;
    private io.doorbell.android.Doorbell feedbackForm;

    /**
     * Objects placed in shadow mode, each with its marker and two shadow polylines. The list is
     * written to the instance-state bundle as JSON and cleared when shadow mode is left.
     */
    private ArrayList<MapPoint> shadowObjects = new ArrayList<>();
    /**
     * The single marker for a long-pressed point; refreshMapMarkers() re-adds it at the same
     * position after map.clear().
     */
    private Marker searchMarker;

    /**
     * Receives the outcome of the license check started in onCreate().
     */
    private class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            Log.d(logTag, "LCC.a");
            Telemetry.migrateOldFlag(prefs);
            // The "A" report is sent only once; the ph_first_a_done flag stops it on later
            // launches.
            if(!prefs.getBoolean("ph_first_a_done", false)){
                Telemetry.sendUsageReport(null, prefs, "A");
                prefs.edit().putBoolean("ph_first_a_done", true).apply();
            }
        }

        @Override
        public void dontAllow(int reason) {
            Log.d(logTag, "LCC.da   reason " + reason);
            // Sent on every denial, labelled "R" when the reason is 291 and "DA" for any other
            // reason.
            Telemetry.sendUsageReport(
                getApplicationContext(),
                prefs,
                reason == 291 ? "R" : "DA"
            );
        }

        @Override
        public void applicationError(int errorCode) {
            Log.e(logTag, "LCC.ae: " + errorCode);
        }
    }

    private void addSearchMarker(LatLng position){
        // map must already be set. Only the field's reference is replaced here; removing a
        // previous marker is left to the callers.
        searchMarker = map.addMarker(new MarkerOptions()
            .position(position)
        );
    }

    private void addShadowObjectMarker(MapPoint mapPoint){
        // The marker is stored in the MapPoint so that the info-window long-click handler can
        // match it later. The snippet shows the height with two decimals in the default locale,
        // for example 6.5 becomes "6.50".
        mapPoint.setMarker(map.addMarker(new MarkerOptions()
            .position(mapPoint.getPosition())
            .title(getResources().getString(R.string.object_map_marker_title))
            .snippet(getResources().getString(R.string.object_map_marker_snippet, String.format(Locale.getDefault(), "%.2f", mapPoint.getHeight())))
        ));
    }

    private int zoomForAddress(Address address){
        // Picks the zoom from the most specific address part present: house number 18, street 16,
        // locality 13, administrative area 9, otherwise 5. For example, an address with a street
        // but no house number gives 16.
        return address.getSubThoroughfare() != null ? 18 :
            address.getThoroughfare() != null ? 16 :
                address.getLocality() != null ? 13 :
                    address.getAdminArea() != null ? 9 :
                        5;
    }

    private boolean checkLocationPermission(boolean forceRequest){
        // Returns true if either the fine or the coarse permission is held. Otherwise it asks for
        // the fine permission with request code 59, but only before the first denial is recorded
        // in first_loc_req_done or when forceRequest is set, and still returns false;
        // onRequestPermissionsResult() continues from there.
        if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            if(!prefs.getBoolean("first_loc_req_done", false) || forceRequest){
                androidx.core.app.ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    59);
            }

            return false;
        }
        else {
            return true;
        }
    }

    private void releaseShadowObjects(){
        // Called from onPause() in shadow mode; refreshMapMarkers() adds the markers back on
        // resume.
        for (MapPoint mapPoint : shadowObjects) {
            mapPoint.releaseMapObjects();
        }
    }

    private void moveToAddress(Address address){
        moveCameraTo(new LatLng(address.getLatitude(), address.getLongitude()), zoomForAddress(address));
    }

    private void moveCameraTo(LatLng latLng, int zoom){
        // The search field loses focus so a chosen result or coordinate leaves the search mode.
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, zoom));
        searchView.clearFocus();
    }

    /**
     * Adds every marker group again after map.clear(): the search marker at its old position, the
     * saved places if enabled, and the shadow objects in shadow mode.
     */
    private void refreshMapMarkers(){
        // clear() also removes the shadow polylines, so every marker group below has to be added
        // again.
        map.clear();

        if(searchMarker != null){
            addSearchMarker(searchMarker.getPosition());
        }

        if(prefs.getBoolean("pref_map_show_my_places", true)){
            List<SolarDay> myPlaces = null;
            // A failed load is logged and leaves myPlaces null, so the saved places are skipped
            // and the other markers are still drawn.
            try{
                myPlaces = MySunnytracksActivity.loadSolarDays(new com.google.gson.Gson(), prefs);
            }catch (Exception e){
                Log.e(MainActivity.class.getSimpleName(), "Error loading loadMyPlaces in initMarkersOnMap");
                e.printStackTrace();
            }

            if(myPlaces != null){
                for(int i = 0; i < myPlaces.size(); i++){
                    SolarDay solarDay = myPlaces.get(i);
                    MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions()
                        .position(solarDay.getPosition())
                        .title(solarDay.getName())
                        .icon(colorToHueIcon(solarDay.getColor()));
                    // A snippet is set only when the notes are non-blank and differ from the name,
                    // so the info window does not repeat the title.
                    if(solarDay.getNotes() != null && !solarDay.getNotes().trim().isEmpty() &&
                            !solarDay.getNotes().equals(solarDay.getName())){
                        markerOptions.snippet(solarDay.getNotes());
                    }
                    // i is the entry's position in the loaded list. The info-window handler in
                    // onMapReady() passes a non-negative Integer tag on as the index to scroll to.
                    map.addMarker(markerOptions).setTag(i);
                }
            }
        }

        if(shadowModeActive){
            for (MapPoint shadowObject : shadowObjects) {
                // The objects' old map references are released first, since map.clear() above has
                // already removed them from the map.
                shadowObject.releaseMapObjects();
                addShadowObjectMarker(shadowObject);
            }
        }
    }

    /**
     * Map type codes as used in onMapReady(): 1 normal, 2 satellite, 3 terrain, 4 hybrid. Any
     * value other than 1 or 3 is treated as satellite, and pref_map_type_sat_with_labels then
     * picks 4 (the default) or 2.
     */
    public void setMapType(int desired){
        // Every branch of the switch overwrites this starting value.
        int resultMapType = GoogleMap.MAP_TYPE_HYBRID;

        switch(desired){
            case GoogleMap.MAP_TYPE_NORMAL:
                // In dark mode the normal map gets the night style; if loading the style fails, it
                // falls back to the default style.
                if(ViewUtils.isDarkMode(getResources())){
                    try {
                        this.map.setMapStyle(com.google.android.gms.maps.model.MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
                    } catch (Exception e) {
                        e.printStackTrace();
                        map.setMapStyle(null);
                    }
                }
                else{
                    map.setMapStyle(null);
                }
                resultMapType = desired;
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                map.setMapStyle(null);
                resultMapType = desired;
                break;
            default:
                map.setMapStyle(null);
                // Satellite, hybrid and any unknown code end here; the satellite-with-labels
                // preference (default on) turns the choice into hybrid.
                resultMapType = prefs.getBoolean("pref_map_type_sat_with_labels", true) ?
                        GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_SATELLITE;
                break;
        }

        this.map.setMapType(resultMapType);

        //Make the status bar light for light map types
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = getWindow().getDecorView();
            if (resultMapType == GoogleMap.MAP_TYPE_NORMAL ||
                    resultMapType == GoogleMap.MAP_TYPE_TERRAIN) {
                // The light-status-bar flag is set or cleared with bit operations so that the
                // other system UI flags are kept.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
        }
    }

    private CameraPosition loadLastMapPosition(){
        // Reads the JSON written by onPause(). Returns null when nothing is saved or parsing
        // fails, and onCreate() then falls back to DEFAULT_CAMERA_TARGET.
        String positionJson = prefs.getString("last_map_pos_data", null);
        if(positionJson != null){
            try{
                SavedCameraPosition savedPos = new com.google.gson.Gson().fromJson(positionJson, SavedCameraPosition.class);
                return new CameraPosition.Builder()
                        .target(savedPos.getTarget())
                        .zoom(savedPos.getZoom())
                        .tilt(savedPos.getTilt())
                        .bearing(savedPos.getBearing())
                        .build();
            }catch (Exception e){
                Log.e(MainActivity.class.getSimpleName(), "Error loading data in loadLastMapPosition");
                e.printStackTrace();
            }
        }

        return null;
    }

    private void showErrorDialog(int msgResId){
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setMessage(msgResId)
                .setNeutralButton(R.string.dialog_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void openAR3DView(){
        startActivity(new Intent(MainActivity.this, AR3DViewActivity.class));
    }

    private void openHelp(){
        startActivity(new Intent(MainActivity.this, HelpActivity.class));
    }

    private void openMySunnytracks(){
        openMySunnytracksWith(null, null, false);
    }

    private void openSettings(){
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    private void openSunData() {
        // Does nothing before the map is ready. Otherwise it passes the camera target and the time
        // menu's synced time, in millis plus time zone ID, so SunDataActivity opens on the same
        // place and moment.
        if(map != null){
            CameraPosition pos = map.getCameraPosition();
            Intent sunDataIntent = new Intent(MainActivity.this, SunDataActivity.class);

            sunDataIntent.putExtra("EXTRA_SEL_LOCATION_LAT", pos.target.latitude);
            sunDataIntent.putExtra("EXTRA_SEL_LOCATION_LNG", pos.target.longitude);

            Calendar time = timeFragment.getSyncedCalendar();
            sunDataIntent.putExtra("EXTRA_SEL_TIME", time.getTimeInMillis());
            sunDataIntent.putExtra("EXTRA_SEL_TIMEZONE", time.getTimeZone().getID());
            startActivity(sunDataIntent);
        }
    }

    private void rateApp(){
        ViewUtils.openPlayStore(MainActivity.this);
    }

    private void shareApp(){
        // Any exception while building or starting the chooser is only printed, so sharing fails
        // without an error shown to the user.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name));

            sendIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.app_name) +
                    " App: https://play.google.com/store/apps/details?id=com.syrovik.sunnytrack\n");

            startActivity(Intent.createChooser(
                sendIntent, getString(R.string.share_app_link_via)
            ));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackDialog(){
        // The hints and button texts are applied again on every open, just before show().
        feedbackForm.getMessageField().setHint(R.string.feedback_msg_hint);
        feedbackForm.getEmailField().setHint(R.string.feedback_email_hint);
        feedbackForm.setNegativeButtonText(R.string.dialog_text_cancel);
        feedbackForm.setPositiveButtonText(R.string.send);
        feedbackForm.show();
    }

    private void openTranslationDialog(){
        com.google.android.material.dialog.MaterialAlertDialogBuilder dlgBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(MainActivity.this);
        // On Lollipop and later the translate drawable is used as the icon; older versions get the
        // round launcher icon.
        InfoWindowHelper.showInfoContent(
            dlgBuilder,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_translate : R.mipmap.ic_launcher_round,
            R.string.dialog_text_translate_app
        );

        dlgBuilder.setPositiveButton(
            R.string.dialog_text_send_email,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentUtils.contactSupport(MainActivity.this, "Sunnytrack Translation");
                }
            });
        dlgBuilder.setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dlgBuilder.show();
    }

    /**
     *
     * @param scrollToIndex If not null, then the {@link MySunnytracksActivity} should animate automatically
     *                      to the list entry with this index after opening.
     * @param requestCurrPlaceAsNewName If not null, then the {@link MySunnytracksActivity} should open or start
     *                                  the Add Place  dialog automatically with using this string as new default label.
     */
    private void openMySunnytracksWith(Integer scrollToIndex, String requestCurrPlaceAsNewName, boolean openAddPlaceDialogAutomatically){
        // Needs map to be set, since map.getCameraPosition() is read below. The result comes back
        // in onActivityResult under request code 58.
        Intent mySunnytracksActivityIntent = new Intent(MainActivity.this, MySunnytracksActivity.class);
        mySunnytracksActivityIntent.putExtra("EXTRA_MAP_CAM_POS", map.getCameraPosition());
        mySunnytracksActivityIntent.putExtra("EXTRA_MAP_MODE_SUN_POS", !shadowModeActive);

        mySunnytracksActivityIntent.putExtra("EXTRA_MAP_SHADOW_OBJECTS", shadowObjects);
        if(scrollToIndex != null){
            mySunnytracksActivityIntent.putExtra("EXTRA_SCROLL_TO_ENTRY", scrollToIndex);
        }
        if(requestCurrPlaceAsNewName != null){
            mySunnytracksActivityIntent.putExtra("EXTRA_ADD_CURR_PLACE_REQ_NAME", requestCurrPlaceAsNewName);
        }
        mySunnytracksActivityIntent.putExtra("EXTRA_OPEN_ADD_DIALOG", openAddPlaceDialogAutomatically);
        // The result comes back in onActivityResult() under request code 58.
        startActivityForResult(mySunnytracksActivityIntent, 58);
    }

    public void showSearchResults(final List<Address> results){
        // The progress bar started in onQueryTextSubmit() is hidden first, whatever the result. A
        // null list is treated as a failed request and an empty one as no results.
        searchProgress.setVisibility(View.GONE);

        if(results == null){
            showErrorDialog(R.string.msg_location_request_failed);
            return;
        }

        if(results.size() > 0){
            String showResultsPref = prefs.getString("pref_search_show_results",
                getResources().getString(R.string.pref_search_show_results_default));

            // && binds tighter than ||, so this reads as "always", or "if_multiple_results" with
            // more than one result. With that preference and a single result, the camera goes
            // straight to it.
            if(showResultsPref.equals("always") ||
                    showResultsPref.equals("if_multiple_results") && results.size() > 1){

                com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(MainActivity.this);
                dialog.setTitle(getResources().getString(R.string.search_results));
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                    MainActivity.this, android.R.layout.select_dialog_singlechoice);

                for(Address result : results){
                    arrayAdapter.add(
                        LocationUtils.addressToString(result)
                    );
                }

                dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, and rows were added in the same order as
                        // results.
                        moveToAddress(results.get(which));
                    }
                });

                dialog.show();
            }
            else{
                moveToAddress(results.get(0));
            }
        }
        else {
            showErrorDialog(R.string.msg_no_results);
        }
    }

    private void startLocationUpdates(){
        // The forced check may start a permission request; after a grant,
        // onRequestPermissionsResult() calls this method again.
        if(checkLocationPermission(true)){
            locationListener = new LocationTracker.Listener() {
                @Override
                public void onLocationChanged(Location location) {
                    if(location == null){
                        return;
                    }

                    // Starting from the current camera keeps its bearing and tilt. Before the map
                    // exists an empty builder is used, so only the target and zoom 18 are set and
                    // onMapReady() applies the result.
                    CameraPosition.Builder cameraPositionBuilder;
                    if(map != null && map.getCameraPosition() != null){
                        cameraPositionBuilder = CameraPosition.builder(map.getCameraPosition());
                    }
                    else {
                        cameraPositionBuilder = CameraPosition.builder(); //empty camera
                    }

                    cameraPositionBuilder
                            .target(new LatLng(location.getLatitude(), location.getLongitude()))
                            .zoom(18.0f);

                    cameraPosition = cameraPositionBuilder.build();

                    if(map != null){
                        // The move-started listener is set to null for the animation and set back
                        // to this activity in both callbacks, so it is restored whichever one runs.
                        map.setOnCameraMoveStartedListener(null);
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                map.setOnCameraMoveStartedListener(MainActivity.this);
                            }

                            @Override
                            public void onCancel() {
                                map.setOnCameraMoveStartedListener(MainActivity.this);
                            }
                        });
                    }

                    if(map != null){
                        onCameraTargetChanged(cameraPosition.target);
                    }
                    // The compass listener gets each fix so the orientation code has the current
                    // position.
                    compassHelper.setLocation(location);
                }

                @Override
                public void onAddressChanged() {
                }
            };
            locationProvider.startTracking(locationListener);
            // The tint marks tracking as active; onCameraMoveStarted removes it again.
            myLocationFab.setSupportImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.map_blue_light)));
        }
    }

    private void updateMapPadding(){
        // Padding keeps the map's controls and camera centre clear of the toolbar and the time
        // menu; it needs the map and both fragment views.
        if(map != null && mapFragment.getView() != null && timeFragment.getView() != null){
            Rect rootRect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rootRect);

            Resources res = getResources();
            // Bottom padding is the gap between the map bottom and the time menu bottom plus a
            // margin, plus two item-part heights while the menu is visible. For example, 2000 −
            // 1950 + 16 = 66, plus 2 × 48 gives 162.
            int bottomPadding = mapFragment.getView().getBottom() - timeFragment.getView().getBottom() +
                res.getDimensionPixelOffset(R.dimen.activity_vertical_margin);

            if(timeFragment != null && timeFragment.getView() != null &&
                    timeFragment.getView().getVisibility() == View.VISIBLE){
                bottomPadding += res.getDimensionPixelSize(R.dimen.bottom_time_menu_itemparts_height) * 2;
            }

            // Left and right use the time menu's horizontal offset inside the map plus a margin.
            // Top is the bottom of the top container while visible, otherwise its top.
            map.setPadding(
                timeFragment.getView().getLeft() - mapFragment.getView().getLeft() + res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                topContainer.getVisibility() == View.VISIBLE ? topContainer.getBottom() : topContainer.getTop(),
                mapFragment.getView().getRight() - timeFragment.getView().getRight() + res.getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                bottomPadding
            );
        }
    }

    private void refreshSunData(){
        // Does nothing before the map is ready. The new target is stored for nextRequest(), and
        // wakeUp() lets the executor fetch it and later call deliverResult().
        if(map != null){
            CameraPosition cam = map.getCameraPosition();
            LatLng newLatLng = cam.target;
            if(newLatLng == null){
                Log.d(logTag, "refreshSunInfoData: latLng null");
            }
            else {
                latestSunDataLatLng = newLatLng;
                sunDataLoader.wakeUp();
            }
        }
    }

    private void onCameraTargetChanged(final LatLng latLng){
    }

    private void setShadowMode(boolean active){
        // Applies the mode, then redraws markers and recomputes sun data for it;
        // onActivityResult() calls applyShadowMode() alone because it refreshes by other means.
        applyShadowMode(active);

        refreshMapMarkers();
        refreshSunData();
    }

    private void applyShadowMode(boolean active){
        // Only leaving shadow mode empties the list; entering it keeps existing objects.
        if(shadowModeActive && !active){
            shadowObjects.clear();
        }

        shadowModeActive = active;

        toolbar.setLogo(active ?
            R.drawable.ic_shadow_sim_blue : R.drawable.ic_sunnytrack_with_back);

        if(sunCircleOverlay != null){
            sunCircleOverlay.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
        }

        // While shadow mode is on, the map cannot zoom out below level 12; leaving the mode
        // removes that limit.
        if(map != null){
            if(active){
                map.setMinZoomPreference(12.0f);
            }
            else {
                map.resetMinMaxZoomPreference();
            }
        }
    }

    private void showAddObjectDialog(final LatLng latLng){
        com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.place_new_object);
        dialog.setMessage(R.string.dlgmsg_enter_object_height);
        final View view = getLayoutInflater().inflate(R.layout.dialog_view_shadowsim_object_height, null);
        dialog.setView(view);

        final EditText heightField = (EditText)view.findViewById(R.id.etObjectHeight);
        dialog.setPositiveButton(R.string.dialog_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                float height;
                try{
                    // Empty or non-numeric input falls back to a height of 6.5, so an object is
                    // placed in every case.
                    height = Float.parseFloat(
                            heightField.getText().toString()
                    );
                }
                catch (NumberFormatException e)
                {
                    dialog.dismiss();
                    height = 6.5f;
                }

                MapPoint mapPoint = new MapPoint(latLng, height);
                // The marker is set before the object joins the list, since deliverResult() reads
                // its marker position; refreshSunData() then draws its shadow.
                addShadowObjectMarker(mapPoint);
                shadowObjects.add(mapPoint);
                refreshSunData();
            }
        });
        dialog.setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
        // Focus goes to the height field after the dialog is shown.
        heightField.requestFocus();
    }

    private void updateMyLocationButton(){
        // map must be set. The button and the blue dot appear only when the preference is on and a
        // permission is already held; this check never asks for permission.
        if(prefs.getBoolean("pref_map_show_my_location", true) &&
                checkLocationPermission(false)){

            myLocationFab.setVisibility(View.VISIBLE);
            map.setMyLocationEnabled(true);

            // onPause() stopped tracking but kept the listener, so a non-null listener here means
            // tracking should resume.
            if(locationListener != null){
                //if reactivated location tracking
                startLocationUpdates();
            }
        }
        else {
            myLocationFab.setVisibility(View.GONE);
            map.setMyLocationEnabled(false);
        }
    }

    private void updateZoomControls(){
        if(prefs != null){
            // Zoom controls are off unless the preference enables them.
            map.getUiSettings().setZoomControlsEnabled(
                prefs.getBoolean("pref_map_show_zoom_controls", false));
        }
    }

    public com.google.android.gms.maps.model.BitmapDescriptor colorToHueIcon(int color) {
        // Only the hue survives; saturation and brightness are dropped. For example, 0xFFFF0000
        // gives hue 0 and 0xFF00FF00 gives hue 120, each as the default marker in that hue.
        final float HSV[] = new float[3];
        Color.colorToHSV(color, HSV);

        float hue = HSV[0];
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(hue);
    }

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The license check starts at every creation; its answer arrives in LicenseCallback, and
        // onDestroy() shuts the checker down.
        licenseChecker = new com.google.android.vending.licensing.LicenseChecker(this,
            new ServerManagedPolicy(
                this,
                new com.google.android.vending.licensing.AESObfuscator(
                    Telemetry.payloadBytes,
                    getPackageName(),
                    Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    ))),
            "YOUR_LICENSE_PUBLIC_KEY"
        );

        licenseChecker.checkAccess(new LicenseCallback());
        feedbackForm = new io.doorbell.android.Doorbell(
            this,
            0L,
            "YOUR_FEEDBACK_API_KEY",
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this));

        // On API 30 and later the window draws behind the system bars; from KitKat up to that
        // level, a translucent status bar is used instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_main);

        // Paired with the unregister call in onDestroy().
        prefs.registerOnSharedPreferenceChangeListener(this);

        locationProvider = new LocationTracker(this);
        compassHelper = new CompassSensor(this, this);
        geocodeHelper = new AddressSearcher(this);
        sunDataLoader = new BackgroundExecutor(this);

        calibrationDialog = new CalibrationDialog(this);

        contentRoot = (RelativeLayout) findViewById(R.id.rlMainActivityContentRoot);
        timeFragment = (TimeMenuFragment)getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);

        // Restores the mode and the objects from the JSON written by onSaveInstanceState(); a
        // fresh start always begins in sun mode.
        if(savedInstanceState != null){
            shadowModeActive = savedInstanceState.getBoolean("shadowModeActive", false);

            String shadowObjsStr = savedInstanceState.getString("shadowObjs", null);
            if(shadowObjsStr != null){
                shadowObjects = new com.google.gson.Gson().fromJson(
                    shadowObjsStr, new com.google.gson.reflect.TypeToken<ArrayList<MapPoint>>(){}.getType()
                );
            }
        }
        else{
            shadowModeActive = false;
        }

        TimeFormatter.getInstance().updateFromSettings(prefs, this);
        saveFab = (FloatingActionButton)findViewById(R.id.fabSave);
        mapLayersFab = (FloatingActionButton)findViewById(R.id.fabMapLayers);
        myLocationFab = (FloatingActionButton)findViewById(R.id.fabMyLocation);

        // The saved position comes first. On a fresh start, the initial-position preference may
        // replace it with the default target, or start tracking so that the first fix replaces it;
        // any other value keeps it.
        cameraPosition = loadLastMapPosition();

        if(savedInstanceState == null){
            switch(prefs.getString("pref_map_pos_initial",
                getResources().getString(R.string.pref_map_pos_initial_default))){

                case "map_pos_world_map":
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(DEFAULT_CAMERA_TARGET);
                    cameraPosition = builder.build();
                    break;
                case "map_pos_current_loc":
                    startLocationUpdates();
                    break;
            }
        }
        else {
            loadLastMapPosition();
            // Tells onMapReady() to use the last used map type, not the initial-type preference.
            mapRestored = true;
        }

        // No saved position and no world-map choice leaves null here, so the default target is
        // used.
        if(cameraPosition == null){
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(DEFAULT_CAMERA_TARGET);
            cameraPosition = builder.build();
        }

        sunCircleOverlay = (MapSunCircleOverlayView) findViewById(R.id.sicvSunInfoCircle);
        topContainer = (LinearLayout)findViewById(R.id.layoutMainToolbarTopContainer);

        View.OnLayoutChangeListener mapPaddingChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // All-zero bounds mean the view has not been laid out yet, so padding is computed
                // only after a real layout.
                if(left != 0 || top != 0 || right != 0 || bottom != 0){
                    updateMapPadding();
                }
            }
        };

        // Stays hidden until onMapReady() shows it, once the map is ready.
        topContainer.setVisibility(View.INVISIBLE);

        topContainer.addOnLayoutChangeListener(mapPaddingChangeListener);

        if(timeFragment.getView() != null){
            timeFragment.getView().addOnLayoutChangeListener(mapPaddingChangeListener);
        }
        else{
            Log.e(logTag, "timeFragment.getView() returned null");
        }

        toolbar = (Toolbar)findViewById(R.id.tbMainToolbar);
        toolbar.setLogo(R.drawable.ic_sunnytrack_with_back);
        toolbar.setLogoDescription(R.string.app_name);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the search item counts as handled.
                return item.getItemId() == R.id.action_search_location;
            }
        });
        toolbar.inflateMenu(R.menu.main_toolbar_menu);

        //Search view

        searchProgress = (ProgressBar)findViewById(R.id.pbLocSearchInProgress);

        // The cursor starts as null and onQueryTextChange() swaps in a new one on each keystroke;
        // columns text1 and text2 fill the two text views of each row.
        suggestionsAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
            this,
            android.R.layout.simple_expandable_list_item_2, // Use a two-line item layout with 2 text views
            null,   // Cursor (set to null, because we are changing it on-the-fly)
            new String[]   {"text1",
                    "text2"}, // Cursor columns to use (Strings 1 & 2)
            new int[]{android.R.id.text1, android.R.id.text2}, // Layout text views to use
            androidx.cursoradapter.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );

        searchView = (SearchView)toolbar.getMenu().findItem(R.id.action_search_location).getActionView();
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchView.setSubmitButtonEnabled(false);
        searchView.setSuggestionsAdapter(suggestionsAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // For a coordinate suggestion, the query becomes text2, the formatted coordinates;
                // otherwise it becomes the place name. setQuery(..., true) then submits it through
                // onQueryTextSubmit().
                Cursor cursor = (Cursor)suggestionsAdapter.getItem(position);
                //set the value for setQuery
                int type = cursor.getInt(
                    cursor.getColumnIndex("type")
                );

                String searchWord = cursor.getString(
                    cursor.getColumnIndex(type == SearchSuggestionType.GEO_COORDS.ordinal() ?
                        "text2" : "text1")
                );
                searchView.setQuery(
                    searchWord,
                    true
                );

                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private LatLng parseCoordinates(String input){
                // Whitespace and degree signs are removed before matching "lat,lng" with optional
                // minus signs and decimals. For example, "48.2°, 16.37" gives LatLng(48.2, 16.37),
                // "95,10" fails the range check, and inputs such as "," that match but do not
                // parse end in the catch; each failure returns null.
                String noSpace = input.replaceAll("\\s+", "").replace("°", "");
                String regex = "-?[0-9]*(\\.[0-9]*)?°?,-?[0-9]*(\\.[0-9]*)?°?";

                if(noSpace.matches(regex)){
                    String[] coords = noSpace.split(",");
                    if(coords.length >= 2){
                        try {
                            double lat_coord = Double.parseDouble(coords[0].trim());
                            double lng_coord = Double.parseDouble(coords[1].trim());

                            if(lat_coord >= -90 & lat_coord <= 90 && lng_coord >= -180 && lng_coord <= 180){
                                return new LatLng(lat_coord, lng_coord);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            /**
             * This function is called every time the search text changes
             */
            @Override
            public boolean onQueryTextChange(String newText) {
                newText = newText.trim();

                // A new cursor is built on every change. The coordinate row uses _id 0 and place
                // rows use i + 10.
                MatrixCursor suggestionsCursor = new MatrixCursor(new String[]{
                        "_id", "type", "text1", "text2"});

                LatLng latLng = parseCoordinates(newText);
                if(latLng != null){
                    suggestionsCursor.addRow(
                            new Object[]{0, SearchSuggestionType.GEO_COORDS.ordinal(), getString(R.string.geo_coords_recognized), LocationUtils.formatLatLng(latLng)});
                }

                for(int i = 0; i < MainActivity.SEARCH_SUGGESTIONS.length; i++){
                    if(MainActivity.SEARCH_SUGGESTIONS[i].toLowerCase().startsWith(newText.toLowerCase())){
                        suggestionsCursor.addRow(
                                new Object[]{i + 10, SearchSuggestionType.SUGGESTED_PLACE.ordinal(), MainActivity.SEARCH_SUGGESTIONS[i], "Österreich"});
                    }
                }

                suggestionsAdapter.changeCursor(suggestionsCursor);
                return true;
            }

            /**
             * This listener fires when the user submits the query.
             */
            @Override
            public boolean onQueryTextSubmit(String query) {
                query = query.trim();

                if(!query.isEmpty()){
                    // Recognised coordinates skip geocoding and go straight to zoom 16.
                    LatLng coordinates = parseCoordinates(query);

                    if(coordinates != null){
                        moveCameraTo(coordinates, 16);
                        return true;
                    }

                    // The bar is stretched to the toolbar width and shown while the search runs;
                    // showSearchResults() hides it again.
                    searchProgress.getLayoutParams().width = toolbar.getWidth();
                    searchProgress.requestLayout();
                    searchProgress.setVisibility(View.VISIBLE);
                    //start search
                    geocodeHelper.search(query);

                    return true;
                }

                // Returning false for an empty query leaves the submit unhandled.
                return false;
            }
        });

        //Navigation Drawer
        drawerLayout = findViewById(R.id.navigation_drawer_layout);
        // The drawer stays locked closed until onMapReady() unlocks it.
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            R.string.open,
            R.string.close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        //Disable always open drawer
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerMenu = findViewById(R.id.rvDrawerMenu);
        drawerMenu.setLayoutManager(new LinearLayoutManager(this));
        drawerMenu.setHasFixedSize(true);
        drawerAdapter = new DrawerAdapter(
            drawerMenu,
            this
        );
        drawerAdapter.setDrawerListener(new DrawerAdapter.DrawerListener() {
            void closeDrawer(){
                if(drawerLayout.isDrawerOpen(Gravity.START)){
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }

            @Override
            public void onSelectionChanged(int newSelection) {
                closeDrawer();
                // Position 4 selects shadow mode; any other selection switches back to sun mode.
                if(newSelection == 4){ //shadow mode
                    setShadowMode(true);

                    // The info window appears 500 ms later, and only if the activity is not
                    // finishing and shadow mode is still on.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && shadowModeActive){
                                InfoWindowHelper.showInfoOnce(
                                    MainActivity.this, prefs, "info_win_shadow_mode_showagain",
                                    R.drawable.ic_shadow_sim_blue, R.string.info_window_shadow_mode_text);
                            }
                        }
                    }, 500);
                } else {
                    setShadowMode(false);
                }
            }

            @Override
            public void onNavigate(int position) {//navigation is handled once the drawer is closed
                pendingDrawerItem = position;
                closeDrawer();
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override public void onDrawerStateChanged(int newState) {}
            @Override public void onDrawerOpened(View drawerView) {}
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {}
            @Override

            public void onDrawerClosed(View drawerView) {
                if(pendingDrawerItem != null){
                    // Positions without a case do nothing. The value is cleared afterwards so a
                    // later close does not repeat the action.
                    switch(pendingDrawerItem){
                        case 2: openSunData(); break;
                        case 3: openAR3DView(); break;
                        case 5: openMySunnytracks(); break;
                        case 7: openSettings(); break;
                        case 8: openHelp(); break;
                        case 9: rateApp(); break;
                        case 10: shareApp(); break;
                        case 11: openFeedbackDialog(); break;
                        case 12: openTranslationDialog(); break;
                    }
                    pendingDrawerItem = null;
                }
            }
        });
        drawerMenu.setAdapter(drawerAdapter);

        NavigationView navigationView = findViewById(R.id.navigation_view);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            navigationView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // The drawer list is padded by the top and bottom system insets plus a margin,
                    // and the insets are consumed here.
                    drawerMenu.setPadding(
                        drawerMenu.getPaddingLeft(),
                        insets.getSystemWindowInsetTop(),
                        drawerMenu.getPaddingRight(),
                        insets.getSystemWindowInsetBottom() + getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)
                    );
                    insets.consumeSystemWindowInsets();
                    return insets;
                }
            });
        }

        // The drawer selection follows the restored mode: 4 for shadow mode, 1 for sun mode.
        if(shadowModeActive){
            drawerAdapter.setSelectedItem(4);
        }
        else{
            drawerAdapter.setSelectedItem(1);
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if(mapFragment != null){
            // Setup continues in onMapReady() once the map is delivered.
            mapFragment.getMapAsync(this);
        }

        RateAppHelper.onAppLaunch(this);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the sun-data executor, the license checker and the preference listener.
        sunDataLoader.destroy();

        licenseChecker.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer instead of taking the default action.
        if(keyCode == KeyEvent.KEYCODE_MENU && drawerLayout != null){
            if (!drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.openDrawer(Gravity.START);
            else
                drawerLayout.closeDrawer(Gravity.START);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tracking and the compass stop, but locationListener is kept so onResume() can restart
        // them.
        if(locationListener != null){
            locationProvider.stopTracking();
            compassHelper.stop();
        }

        if(map != null){
            // Re-attaches the idle listener in case compass mode detached it.
            map.setOnCameraIdleListener(this);

            try{
                CameraPosition currCamPos = map.getCameraPosition();
                SharedPreferences.Editor editor = prefs.edit();

                // The camera and map type saved here are read back by loadLastMapPosition() and
                // onMapReady().
                String posAsStr = new com.google.gson.Gson().toJson(new SavedCameraPosition(
                    currCamPos.target,
                    currCamPos.zoom,
                    currCamPos.tilt,
                    currCamPos.bearing));

                editor.putString("last_map_pos_data", posAsStr);
                editor.putInt("last_map_type", map.getMapType());
                editor.apply();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        if(shadowModeActive){
            releaseShadowObjects();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Handles only request code 59. A denial is recorded so that later unforced checks stop
        // asking.
        if (requestCode == 59 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                myLocationFab.setVisibility(View.VISIBLE);
                startLocationUpdates();
            } else {
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("first_loc_req_done", true);
                prefEditor.apply();
            }
        }
    }

    @Override
    protected void onResume() {
        // Resets the button icon while tracking, since compass mode may have changed it.
        if(locationListener != null){
            myLocationFab.setImageResource(R.drawable.ic_my_location_black_24dp);
        }

        if(map != null){
            // Re-applying the current type picks up a changed dark mode or satellite-labels
            // setting.
            setMapType(map.getMapType()); //from settings could be different

            refreshMapMarkers();
            updateMyLocationButton();
            updateZoomControls();
        }

        if(prefs != null && sunCircleOverlay != null){
            sunCircleOverlay.setDrawCurrentAzimuthInfoText(
                prefs.getBoolean("pref_sunpos_show_azimuth", true));
            sunCircleOverlay.setDrawCurrentElevationInfoText(
                prefs.getBoolean("pref_sunpos_show_elevation", false));
        }

        // Runs even before the map is ready; refreshSunData() then does nothing.
        refreshSunData();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("shadowModeActive", shadowModeActive);
        // Read back by onCreate() through the same TypeToken.
        String shadowObjsStr = new com.google.gson.Gson().toJson(shadowObjects, new com.google.gson.reflect.TypeToken<ArrayList<MapPoint>>(){}.getType());
        outState.putString("shadowObjs", shadowObjsStr);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCameraIdle() { //map camera position changed
        // Also called directly after programmatic camera moves so the overlay follows them.
        CameraPosition newCamPos = map.getCameraPosition();

        // The overlay turns by the negative bearing, so it stays aligned with the rotated map.
        sunCircleOverlay.setRotationDeg(-newCamPos.bearing);
        sunCircleOverlay.setTiltDeg(newCamPos.tilt);
        refreshSunData();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the satellite-labels key matters here. The drawerMenu check makes sure onCreate()
        // has finished its setup.
        if(key.equals("pref_map_type_sat_with_labels")){
            if(map != null && drawerMenu != null) {
                setMapType(map.getMapType());
            }
        }
    }

    @Override
    public void onOrientation(float[] result) {
        if(map == null){
            return;
        }

        CameraPosition camPos = map.getCameraPosition();

        float rotate = result[0];
        // Brings the value into 0–360 for inputs down to −360; for example, −30 becomes 330.
        rotate = (rotate + 360) % 360;

        Location currLoc = locationProvider.getLastLocation();
        if(currLoc == null) return;

        // The camera is centred on the last fix with the current zoom and tilt. The move-started
        // listener is cleared around the move and set back afterwards, as in startLocationUpdates.
        map.setOnCameraMoveStartedListener(null);

        CameraPosition.Builder newCamPosBuilder;
        newCamPosBuilder = CameraPosition.builder();
        newCamPosBuilder
                .target(new LatLng(currLoc.getLatitude(), currLoc.getLongitude()))
                .zoom(camPos.zoom)
                .tilt(camPos.tilt)
                .bearing(rotate);

        CameraPosition newCamPos = newCamPosBuilder.build();
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(newCamPos));
        map.setOnCameraMoveStartedListener(MainActivity.this);
        // The overlay is turned here because compass mode detaches the idle listener that would
        // otherwise do it.
        sunCircleOverlay.setRotationDeg(-rotate);
        sunCircleOverlay.invalidate();
    }

    @Override
    public SunCalcResult.CalcParams nextRequest() {
        // Returning null means there is nothing to compute yet: no target, no time fragment, or no
        // time.
        if(latestSunDataLatLng == null){
            Log.d(logTag, "createSunDataRequest: latestSunDataRequestLatLng null");
            return null;
        }

        if(timeFragment == null){
            Log.w(logTag, "createSunDataRequest: timeFragment null");
            return null;
        }

        Calendar time = timeFragment.getSyncedCalendar();

        if(time == null){
            Log.w(logTag, "createSunDataRequest: time null");
            return null;
        }

        // The calendar is cloned so later changes in the time menu cannot alter this request.
        return new SunCalcResult.CalcParams(
                latestSunDataLatLng.latitude,
                latestSunDataLatLng.longitude,
                ((Calendar)time.clone()),
                timeFragment.isDateSliderShown());
    }

    @Override
    public void deliverResult(SunCalcResult result) {
        //in the case, when the callback is not received in the UI thread or when the UI thread is still doing some
        //longer task after onDestroy has been called
        if(isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()){
            Log.d(logTag, "onSunDataResult: finishing, ignore");
            return;
        }

        if(!shadowModeActive){
            // Sun mode only updates the overlay; shadow mode redraws each object's shadow line.
            sunCircleOverlay.setSunDataAndRefresh(result);
        }
        else {
            for (MapPoint shadowObject : shadowObjects) {
                if (shadowObject == null) {
                    continue;
                }

                ArrayList<LatLng> points = new ArrayList<>();
                Polyline currInner = shadowObject.getInnerLine();
                Polyline currOuter = shadowObject.getOuterLine();

                // When the sun is at or below the horizon, points stays empty and the object's
                // lines are cleared.
                if(result.getSunPosition().getElevation() > 0){ //sun above the horizon
                    //Calculate the shadow's end

                    float shadowLen = (float)(shadowObject.getHeight() / Math.tan(
                            Math.toRadians(result.getSunPosition().getElevation())));

                    // A height of zero or less gives no positive length, so nothing is drawn.
                    if(shadowLen > 0){
                        LatLng objPos = shadowObject.getMarker().getPosition();

                        //the shadow points away from the sun
                        LatLng shadowPos = com.google.maps.android.SphericalUtil.computeOffset(
                                objPos, shadowLen, (result.getSunPosition().getAzimuth()+180.0)%360);

                        points.add(objPos);
                        points.add(shadowPos);
                    }
                }

                // Lines are created lazily for each object after markers are re-added, and are
                // reused on later results.
                if(currInner == null){ //create once
                    currInner = map.addPolyline(new PolylineOptions()
                            .color(prefs.getInt("pref_shadowsim_shadow_color",
                                    androidx.core.content.ContextCompat.getColor(this, R.color.shadowsim_shadow_color_default)))
                            .endCap(new com.google.android.gms.maps.model.RoundCap())
                            .zIndex(2.0F)
                    );

                    shadowObject.setInnerLine(currInner);
                }

                if(currOuter == null){ //create once
                    // Built from currInner.getWidth() × 1.75, so the inner line must exist first.
                    currOuter = map.addPolyline(new PolylineOptions()
                            .color(Color.WHITE)
                            .zIndex(1.0F)
                            .endCap(new com.google.android.gms.maps.model.RoundCap())
                            .width(currInner.getWidth() * 1.75F)
                    );

                    shadowObject.setOuterLine(currOuter);
                }

                currInner.setPoints(points);
                currOuter.setPoints(points);
            }
        }

        // The time menu gets every result, in both modes.
        timeFragment.setSunData(result);
    }

    @Override
    public void onTimeSelectionChanged() {
        // A new time selection recomputes sun data for the same target.
        refreshSunData();
    }

    @Override
    public void onAccuracy(int accuracy) {
        // Compass accuracy goes to the calibration dialog.
        calibrationDialog.updateAccuracy(accuracy);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Any camera move ends tracking, since the reason is not checked; the FAB also calls this
        // with −1. It also resets the icon and tint, stops the compass and re-attaches the idle
        // listener.
        if(locationListener != null){
            locationProvider.stopTracking();
            locationListener = null;
            myLocationFab.setImageResource(R.drawable.ic_my_location_black_24dp);
            myLocationFab.setSupportImageTintList(null);
            compassHelper.stop();
            map.setOnCameraIdleListener(this);
        }
    }

    //Event handl for the result of the MySunnytracksActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Request code 58 is the one used by openMySunnytracksWith().
            case 58:
                if (resultCode == Activity.RESULT_OK) {

                    String mapEntryStr = data.getStringExtra("EXTRA_RESULT_MAP_OPEN_ENTRY");
                    if(mapEntryStr != null){
                        SolarDay mapEntry = new com.google.gson.Gson().fromJson(mapEntryStr, SolarDay.class);

                        // applyShadowMode() runs without a marker refresh. onResume(), which
                        // follows this callback, redraws the markers.
                        applyShadowMode(!mapEntry.isSunPositionMode());
                        shadowObjects.clear();

                        if (drawerAdapter != null){
                            drawerAdapter.setSelectedItem(
                                    mapEntry.isSunPositionMode() ? 1 : 4
                            );
                        }

                        if (map != null) {
                            // The camera moves in two steps: first the bearing from
                            // getHorizonAngle(), then target, tilt from getZenithAngle() and zoom
                            // from getElevation().
                            CameraPosition.Builder builder = CameraPosition.builder(map.getCameraPosition());
                            builder.bearing(mapEntry.getHorizonAngle());
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(builder.build()));

                            builder = CameraPosition.builder(map.getCameraPosition());
                            builder
                                    .target(mapEntry.getPosition())
                                    .tilt(mapEntry.getZenithAngle())
                                    .zoom(mapEntry.getElevation());
                            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(builder.build()));
                            // Called directly so the overlay and sun data follow the new camera.
                            onCameraIdle();
                        }

                        // The entry's objects replace the list cleared above only when the entry
                        // has any.
                        if(mapEntry.getShadowObjects() != null){
                            shadowObjects = mapEntry.getShadowObjects();
                        }
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before leaving the activity.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Reveals the UI that onCreate() kept hidden or locked until the map exists.
        contentRoot.setPadding(0, 0, 0, 0);
        topContainer.setVisibility(View.VISIBLE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        updateMyLocationButton();

        int mapType;
        // A restored activity always uses the last used type. Otherwise the initial-type
        // preference decides, and unknown or last-used values read last_map_type, defaulting to
        // hybrid.
        String pref = mapRestored ?
                "map_type_last_used" : prefs.getString("pref_map_type_initial",
                getResources().getString(R.string.pref_map_type_initial_default));

        switch(pref){
            case "map_type_satellite": mapType = GoogleMap.MAP_TYPE_SATELLITE; break;
            case "map_type_terrain": mapType = GoogleMap.MAP_TYPE_TERRAIN; break;
            case "map_type_normal": mapType = GoogleMap.MAP_TYPE_NORMAL; break;
            case "map_type_last_used":
            default:
                mapType = prefs.getInt("last_map_type", GoogleMap.MAP_TYPE_HYBRID);
                break;
        }

        setMapType(mapType);

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        updateZoomControls();

        updateMapPadding();

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // While search has focus, a tap only clears it and does not toggle the chrome.
                if(searchView != null && searchView.hasFocus()){
                    searchView.clearFocus();
                    return;
                }

                AnimatorListenerAdapter animListener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        updateMapPadding();
                    }
                };

                // Traced in sun mode: mode 0 gives true and moves to 1, mode 1 gives true with the
                // overlay flag true and moves to 2, mode 2 gives false and returns to 0. In shadow
                // mode: 0 gives true, 1 gives false.
                boolean animRequired = viewMode == 0 || !shadowModeActive && viewMode == 1;
                ViewUtils.fadeSlideVisibilityWithListener(
                    animRequired,
                    topContainer, true,
                    animListener
                );

                if(!shadowModeActive){
                    ViewUtils.fadeVisibility(
                        viewMode == 1,
                        sunCircleOverlay
                    );
                }

                if(timeFragment != null && timeFragment.getView() != null){
                    ViewUtils.fadeSlideVisibilityWithListener(
                            animRequired,
                            timeFragment.getView(), false,
                            animListener
                    );
                }

                viewMode = (viewMode + 1) % (shadowModeActive ? 2 : 3);

                updateMapPadding();
            }
        });

        //Menu for adding locations
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(final LatLng latLng) {
                // The long-press sheet offers adding a shadow object (shadow mode only), saving
                // the place, and opening sun data, while a temporary marker shows the point.
                com.google.android.material.bottomsheet.BottomSheetDialog locationActionSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(MainActivity.this);
                final View locationDialogView = View.inflate(MainActivity.this, R.layout.dialog_view_map_location, null);

                TextView latLngView = (TextView)locationDialogView.findViewById(R.id.tvLocationLatLng);
                latLngView.setText(LocationUtils.formatLatLng(latLng));

                //for adding a shadow object
                final View addObject = locationDialogView.findViewById(R.id.chAddShadowSimObject);
                addObject.setVisibility(shadowModeActive ? View.VISIBLE : View.GONE);
                addObject.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        showAddObjectDialog(latLng);
                        locationActionSheet.dismiss();
                    }
                });

                //add location to my sunnytracks
                final View addToMySunnytracks = locationDialogView.findViewById(R.id.chAddToMySunnytracks);
                addToMySunnytracks.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The resolved address text, or null if it has not arrived, becomes the
                        // default name in the add dialog.
                        openMySunnytracksWith(null, lastAddressText, true);
                    }
                });

                //for opening the sun view
                final View openInView = locationDialogView.findViewById(R.id.chOpenInDataView);
                openInView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openSunData();
                    }
                });

                locationActionSheet.setContentView(locationDialogView);
                locationActionSheet.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Expand bottom sheet
                        locationActionSheet.getBehavior().setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

                // The temporary marker is removed again by the sheet's cancel or dismiss listener.
                addSearchMarker(latLng);
                map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
                locationActionSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(searchMarker != null){
                            searchMarker.remove();
                        }
                        searchMarker = null;
                    }
                });
                locationActionSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(searchMarker != null){
                            searchMarker.remove();
                        }
                        searchMarker = null;
                    }
                });
                locationActionSheet.show();

                // The address resolves later and is shown only if the sheet is still open.
                // lastAddressText belongs to this sheet: it stays null until its address resolves.
                lastAddressText = null;
                new ReverseGeocodeTask(MainActivity.this, new ReverseGeocodeTask.AddressCallback() {
                    @Override
                    public void onAddressResolved(Address address) {
                        if(locationActionSheet.isShowing() && address != null){
                            lastAddressText = LocationUtils.addressToString(address);
                            TextView locView = (TextView)locationDialogView.findViewById(R.id.tvLocationAddress);
                            locView.setText(lastAddressText);
                        }
                    }
                }).execute(latLng);
            }
        });

        map.setOnCameraIdleListener(this);

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Object markerTag = marker.getTag();
                if(markerTag != null){
                    // Only saved-place markers carry a tag; search and shadow-object markers have
                    // none, so their info windows are ignored here.
                    int savedLocIndex = (Integer)markerTag;
                    if (savedLocIndex >= 0) {
                        openMySunnytracksWith(savedLocIndex, null, false);
                    }
                }
            }
        });

        map.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
            @Override
            public void onInfoWindowLongClick(final Marker marker) {
                // Long-pressing a shadow object's info window asks before deleting its marker,
                // both lines and its list entry; the first matching object ends the search.
                if (shadowModeActive) {
                    for (int i = 0; i < MainActivity.this.shadowObjects.size(); i++) {
                        final MapPoint currObj = MainActivity.this.shadowObjects.get(i);

                        if (currObj.getMarker().equals(marker)) {
                            com.google.android.material.dialog.MaterialAlertDialogBuilder dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(MainActivity.this);
                            dialog.setMessage(R.string.msg_confirm_remove_object);
                            dialog.setPositiveButton(R.string.label_remove_object, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    currObj.getMarker().remove();
                                    currObj.getInnerLine().remove();
                                    currObj.getOuterLine().remove();
                                    MainActivity.this.shadowObjects.remove(currObj);
                                }
                            });
                            dialog.setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();

                            return;
                        }
                    }
                }
            }
        });

        if (saveFab != null) {
            saveFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save button opens the saved-places list with the add dialog already
                    // open.
                    openMySunnytracksWith(null, null, true);
                }
            });
        }

        mapLayersFab.setOnClickListener(new MapLayersClickListener(this));

        // Three states: when not tracking, start after the location-services check; when tracking,
        // switch to compass rotation; when the compass is running, stop via
        // onCameraMoveStarted(-1) and animate to the last fix, north up, with tilt 0 and the
        // current zoom.
        myLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(locationListener == null){
                    if(LocationUtils.checkLocationServices(MainActivity.this, false)){
                        startLocationUpdates();
                    }
                }
                else {
                    if(!compassHelper.isRunning()){
                        //switch to compas rotation and highlight button
                        myLocationFab.setImageResource(R.drawable.ic_compass_blue);
                        // Compass mode detaches the idle listener, and onOrientation() turns the
                        // overlay itself; onCameraMoveStarted() and onPause() re-attach it.
                        map.setOnCameraIdleListener(null);
                        compassHelper.start(false);
                    }
                    else{
                        //reset the rotation and switch back to map rotation
                        onCameraMoveStarted(-1);
                        Location lastLoc = locationProvider.getLastLocation();
                        if(lastLoc != null){
                            CameraPosition newCamPos = CameraPosition.builder()
                                .zoom(map.getCameraPosition().zoom) //zoom
                                .tilt(0f) //tilt
                                .target(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude()))
                                .bearing(0f) //bearing
                                .build();

                            // A 150 ms animation to the last fix, north up with tilt 0 and the
                            // current zoom, and onCameraIdle() is called right after it starts.
                            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(newCamPos), 150, null);

                            onCameraIdle();
                        }
                    }
                }
            }
        });

        // The camera goes to the restored or fallback position before onCameraIdle() syncs the
        // overlay.
        // setShadowMode runs last so that markers and sun data match the restored mode.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));

        onCameraIdle();

        // The move-started listener is attached only after the initial move, so that move cannot
        // stop tracking started in onCreate().
        map.setOnCameraMoveStartedListener(MainActivity.this);
        onCameraTargetChanged(cameraPosition.target);
        setShadowMode(shadowModeActive);
    }
}
