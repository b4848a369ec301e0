/*
 * Robolectric tests that drive the main screen through its drawer, map touches and dialogs until
 * it starts My Sunnytracks for a result, then start MySunnytracksActivity with that intent and
 * check its rows, its add dialog, what it saves to preferences and what it returns. The tests
 * share the default SharedPreferences, which setUp seeds with a last camera position and
 * storePlaces fills with saved places, and the static FedGeocoder.found list, which decides the
 * address a reverse lookup returns. The helpers run in a fixed order: startMain, then drawerRow or
 * a map touch, then sentFrom, then open, then row and text on the opened list. The main looper is
 * idled by hand after every UI action so that posted work, dialogs and results appear before the
 * next assertion.
 */
package com.syrovik.sunnytrack.ui.mysunnytracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.colorpicker.ColorPickerPalette;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.FedGeocoder;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.MapPoint;
import com.syrovik.sunnytrack.model.SavedCameraPosition;
import com.syrovik.sunnytrack.model.SolarDay;
import com.syrovik.sunnytrack.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** My Sunnytracks opened by the main screen's intents (request code 58), its result fed back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class MySunnytracksActivityTest {
    /**
     * The seeded last camera target of the main screen; a place saved at exactly this point starts
     * within the map the main screen first shows.
     */
    private static final LatLng VIENNA = new LatLng(48.2085, 16.3721);
    /**
     * The same default preference store the app reads, so anything written here before an activity
     * starts is what that activity loads.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The main screen starts where it was left: Vienna, zoom 15.5, tilt 30, bearing 45.
        prefs.edit().putString("last_map_pos_data", new Gson().toJson(new SavedCameraPosition(VIENNA, 15.5f, 30f, 45f))).commit();
        // Reverse geocoding runs on the calling thread; its result still arrives through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The geocoder's list is static and outlives a test, so it is reset here and each test
        // that needs an address sets one through geocodesTo.
        FedGeocoder.found = new ArrayList<>();
    }

    private static void geocodesTo(String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        FedGeocoder.found = Arrays.asList(address);
    }

    /**
     * Stores the places as one Gson JSON array under the key the list loads; commit writes them
     * before the next activity starts, and index 0 is the newest place, shown at row 1.
     */
    private void storePlaces(SolarDay... places) {
        prefs.edit().putString("PREF_MY_PLACES", new Gson().toJson(Arrays.asList(places))).commit();
    }

    /**
     * Returns a mutable ArrayList, the list type the shadow-object extras are read back as.
     */
    private static ArrayList<MapPoint> objects(MapPoint... points) {
        return new ArrayList<>(Arrays.asList(points));
    }

    private static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work posted during start-up before the test touches the screen.
        ShadowLooper.idleMainLooper();
        shadowOf(controller.get()).getNextStartedActivity(); // the location permission request
        return controller;
    }

    /** Taps a drawer row of the main screen; the drawer's closing slide is finished by hand. */
    private static void drawerRow(MainActivity main, int row) {
        // Drawer rows used here: 4 switches the map to shadow simulation and 5 opens My
        // Sunnytracks for a result.
        MainDrawer.tap(main, row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Takes the next activity started for a result and fails right here if the last tap started
     * none or used another request code; tests keep the returned intent to hand the result back
     * through receiveResult.
     */
    private static IntentForResult sentFrom(MainActivity main) {
        IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(58, sent.requestCode);
        return sent;
    }

    /** Starts My Sunnytracks with the intent after it has gone through a Parcel, as between activities. */
    private static MySunnytracksActivity open(IntentForResult sent) {
        // A Parcel round trip makes every extra, such as the CameraPosition and the MapPoint
        // lists, go through writing and reading, so an extra that cannot be parcelled fails here.
        Parcel parcel = Parcel.obtain();
        sent.intent.writeToParcel(parcel, 0);
        // Reading must start from the beginning; after writing, the position sits at the end of
        // the data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        MySunnytracksActivity activity = Robolectric.buildActivity(MySunnytracksActivity.class, received).setup().get();
        // Lets the list's posted work run, such as its first layout and the lookup result, before
        // rows are read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Row 0 is always the current map place and saved places follow from row 1;
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this works
     * only for rows on screen.
     */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rvMySunnytracks);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null for a hidden field, so a test can check that an empty address or blank notes
     * are not shown; a visible empty field gives "".
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * getMapAsync hands the map to a callback, so a one-element array carries it out of the
     * lambda, and idling runs the callback; the result is null if it has not run.
     */
    private static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Touches the map view at x, y; a press held past the long-press timeout is a long press. */
    private static void touchMap(MainActivity main, float x, float y, boolean longPress) {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Down and up share the same down time; with longPress the up event comes after the
        // long-press timeout plus 100 ms, e.g. with a 500 ms timeout the looper first advances 600
        // ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Past the double-tap timeout, so the next tap is a tap of its own.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    /** Long-presses the map centre and adds a shadow object of the given height there. */
    private static void addShadowObject(MainActivity main, String height) {
        View view = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The centre of the map view is pressed.
        touchMap(main, view.getWidth() / 2f, view.getHeight() / 2f, true);
        // The long press opens a sheet; its shadow-object chip opens a second dialog, which is why
        // the latest dialog is fetched again on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.chAddShadowSimObject).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etObjectHeight)).setText(height);
        // The height is taken as typed, e.g. "3.5" or "12.5".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the add dialog by tapping the first row, fills it in, taps a swatch and Add. */
    private static int addPlace(MySunnytracksActivity activity, String name, String notes, int swatch) {
        // Tapping the current-place row opens the add dialog.
        row(activity, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etNotes)).setText(notes);
        ColorPickerPalette palette = dialog.findViewById(R.id.cppCategoryColor);
        // The palette's first child holds the swatches, and swatch counts from 0 within it.
        View tapped = ((ViewGroup) palette.getChildAt(0)).getChildAt(swatch);
        // The colour is read from the swatch's own background, so the test can compare it with the
        // colour the saved place gets.
        int colour = ((GradientDrawable) tapped.getBackground()).getColor().getDefaultColor();
        tapped.performClick();
        // The swatch is fetched again after the click, so the check reads whatever view the
        // palette holds now.
        assertTrue("marked once tapped", ((ViewGroup) palette.getChildAt(0)).getChildAt(swatch).isSelected());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return colour;
    }

    @Test
    public void listShowsCurrentPlaceThenSavedPlacesNewestFirst() {
        geocodesTo("Stephansplatz 1", "1010 Vienna");
        // Garden carries one shadow object; Office has no address, notes of only spaces and no
        // objects, which the list must hide or show as plain sun position.
        storePlaces(
                new SolarDay(new LatLng(47.0, 15.4), 12f, 0f, 0f, "Garden", "Main St 1, Graz", 0xFF00FF00, "Morning sun",
                        objects(new MapPoint(new LatLng(47.0, 15.4), 8f))),
                new SolarDay(new LatLng(46.6, 14.3), 10f, 0f, 0f, "Office", null, 0xFFFF0000, "  ", null));
        MainActivity main = startMain().get();
        // Shadow simulation with two objects makes the current row read "2 objects", while
        // Garden's single object checks the singular form.
        drawerRow(main, 4); // shadow simulation
        addShadowObject(main, "12");
        addShadowObject(main, "3.5");
        drawerRow(main, 5);
        // This replaces setUp's direct executor: lookups are only collected, so the row can be
        // checked before the address arrives.
        List<Runnable> lookups = new ArrayList<>(); // the address lookup finishes once the list shows
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        MySunnytracksActivity list = open(sentFrom(main));

        View current = row(list, 0);
        assertEquals("Add the current map place", text(current, R.id.tvItemLabel));
        // Before the lookup has run, the address line is hidden.
        assertNull(text(current, R.id.tvItemSubLabel));
        lookups.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertEquals("Stephansplatz 1, 1010 Vienna", text(current, R.id.tvItemSubLabel));
        // The current place takes its mode from the main screen, here shadow simulation with the
        // two objects added above.
        assertEquals("Shadow simulation: 2 objects", text(current, R.id.chMapMode));

        View garden = row(list, 1);
        assertEquals("Garden", text(garden, R.id.tvItemLabel));
        assertEquals("Main St 1, Graz", text(garden, R.id.tvItemSubLabel));
        assertEquals("Morning sun", text(garden, R.id.tvItemSubSubLabel));
        assertEquals("Shadow simulation: 1 object", text(garden, R.id.chMapMode));
        assertEquals(0xFF00FF00, ImageViewCompat.getImageTintList(garden.findViewById(R.id.ivItemColor)).getDefaultColor());

        View office = row(list, 2);
        assertEquals("Office", text(office, R.id.tvItemLabel));
        assertNull("no address", text(office, R.id.tvItemSubLabel));
        assertNull("blank notes", text(office, R.id.tvItemSubSubLabel));
        // Office has no objects, so it shows the sun position mode.
        assertEquals("Sun position", text(office, R.id.chMapMode));
        assertEquals(0xFFFF0000, ImageViewCompat.getImageTintList(office.findViewById(R.id.ivItemColor)).getDefaultColor());
    }

    @Test
    public void addingSavesTheWholeMapPlaceNewestFirst() {
        geocodesTo("Stephansplatz 1", "1010 Vienna");
        MainActivity main = startMain().get();
        drawerRow(main, 4);
        addShadowObject(main, "12.5");
        drawerRow(main, 5);
        IntentForResult sent = sentFrom(main);
        // The camera the main screen sent, read before the Parcel round trip, is the reference the
        // saved place must match.
        CameraPosition camera = sent.intent.getParcelableExtra("EXTRA_MAP_CAM_POS");
        MySunnytracksActivity list = open(sent);

        // The name field starts with the resolved address; the palette shows 9 colours, the second chosen.
        row(list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stephansplatz 1, 1010 Vienna", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());
        ViewGroup swatches = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.cppCategoryColor)).getChildAt(0);
        assertEquals(9, swatches.getChildCount());
        // Index 1 is the second swatch, which starts selected.
        assertTrue(swatches.getChildAt(1).isSelected());
        dialog.dismiss();
        // Cleared to blanks, the name becomes "New place".
        addPlace(list, "   ", "", 0);
        // Leading and trailing spaces of the name and notes are trimmed before saving, and swatch
        // 4 is the fifth colour.
        int colour = addPlace(list, " Home ", " Balcony faces south ", 4);
        // The newest place takes row 1 and pushes "New place" down to row 2.
        assertEquals("Home", text(row(list, 1), R.id.tvItemLabel));
        assertEquals("New place", text(row(list, 2), R.id.tvItemLabel));

        // Reading the store directly proves both places were written to preferences, not only
        // shown.
        List<SolarDay> saved = MySunnytracksActivity.loadSolarDays(new Gson(), prefs);
        assertEquals(2, saved.size());
        SolarDay home = saved.get(0);
        assertEquals("Home", home.getName());
        assertEquals("Stephansplatz 1, 1010 Vienna", home.getAddress());
        assertEquals("Balcony faces south", home.getNotes());
        assertEquals(0xFF00FFFF, colour); // the fifth preset, cyan
        assertEquals(colour, home.getColor());
        // Zoom is saved as elevation, bearing as horizon angle and tilt as zenith angle.
        assertEquals(camera.target, home.getPosition());
        assertEquals(camera.zoom, home.getElevation(), 0f);
        assertEquals(camera.bearing, home.getHorizonAngle(), 0f);
        assertEquals(camera.tilt, home.getZenithAngle(), 0f);
        // These match the seeded camera, whose SavedCameraPosition takes tilt 30 then bearing 45.
        assertEquals(45f, home.getHorizonAngle(), 0f);
        assertEquals(30f, home.getZenithAngle(), 0f);
        // Shadow simulation was on when the list opened, so the place is not saved in sun-position
        // mode.
        assertFalse(home.isSunPositionMode());
        assertEquals(1, home.getShadowObjects().size());
        assertEquals(12.5f, home.getShadowObjects().get(0).getHeight(), 0f);
        ArrayList<MapPoint> sentObjects = sent.intent.getParcelableArrayListExtra("EXTRA_MAP_SHADOW_OBJECTS");
        // The object keeps the position the main screen sent for it.
        assertEquals(sentObjects.get(0).getPosition(), home.getShadowObjects().get(0).getPosition());
        assertEquals("New place", saved.get(1).getName());
    }

    @Test
    public void addOpensByItselfFromSaveButtonAndLocationSheet() {
        MainActivity main = startMain().get();
        // The save button starts the list, and the list opens the add dialog by itself.
        main.findViewById(R.id.fabSave).performClick();
        open(sentFrom(main));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No address was set for this part of the test, and the name starts empty.
        assertEquals("", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());

        // Long-press on the map, then "Add to My Sunnytracks" in its sheet: the resolved address is the name.
        geocodesTo("Prater 7", "1020 Vienna");
        View view = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        touchMap(main, view.getWidth() / 2f, view.getHeight() / 2f, true);
        // The long press opens the location sheet, whose chip starts the list for this point.
        ShadowDialog.getLatestDialog().findViewById(R.id.chAddToMySunnytracks).performClick();
        open(sentFrom(main));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Prater 7, 1020 Vienna", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());
    }

    @Test
    public void savedPlaceMarkerOpensTheListScrolledToIt() throws Exception {
        // Fifteen places from latitude -30 to -16 along longitude -60, all far from the seeded
        // camera.
        SolarDay[] places = new SolarDay[15];
        for (int i = 0; i < places.length; i++) {
            places[i] = new SolarDay(new LatLng(-30 + i, -60), 10f, 0f, 0f, "Place " + i, null, 0xFF0000FF, null, null);
        }
        // The same camera as the seeded last position: SolarDay takes zoom, bearing then tilt,
        // while SavedCameraPosition takes zoom, tilt then bearing.
        places[12] = new SolarDay(VIENNA, 15.5f, 45f, 30f, "Cathedral", null, 0xFF0000FF, "Tower", null);
        storePlaces(places);
        MainActivity main = startMain().get();

        // Where the stand-in map draws the marker (the real SDK's Projection.toScreenLocation); the
        // first tap there opens the marker's info window, the second taps that window.
        Method screenPoint = GoogleMap.class.getDeclaredMethod("screenPointOf", LatLng.class);
        screenPoint.setAccessible(true);
        PointF marker = (PointF) screenPoint.invoke(map(main), VIENNA);
        touchMap(main, marker.x, marker.y, false);
        touchMap(main, marker.x, marker.y, false);
        IntentForResult sent = sentFrom(main);
        // The extra is the index in the stored list, 12, while the list shows that place at row 13
        // because row 0 is the current place.
        assertEquals(12, sent.intent.getIntExtra("EXTRA_SCROLL_TO_ENTRY", -1));

        MySunnytracksActivity list = open(sent);
        RecyclerView recycler = list.findViewById(R.id.rvMySunnytracks);
        // Two seconds of looper time let the scroll to the entry finish before positions are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        // The list has moved away from its top.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // Row 13 is fully on screen after the scroll.
        assertTrue(layout.findFirstVisibleItemPosition() <= 13 && 13 <= layout.findLastCompletelyVisibleItemPosition());
        assertEquals("Cathedral", text(row(list, 13), R.id.tvItemLabel));
    }

    @Test
    public void tappedPlaceReturnsToMainWithItsCameraModeAndObjects() {
        ArrayList<MapPoint> shadows = objects(new MapPoint(new LatLng(47.0701, 15.4395), 20f),
                new MapPoint(new LatLng(47.0705, 15.4399), 4.5f));
        storePlaces(new SolarDay(new LatLng(47.0707, 15.4395), 17.25f, 120f, 40f, "Clock tower", null, 0xFF00FFFF, null, shadows));
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        drawerRow(main, 5);
        IntentForResult sent = sentFrom(main);
        MySunnytracksActivity list = open(sent);
        // The main screen is paused and stopped as it is when the list covers it, so the result
        // arrives in the normal lifecycle order.
        controller.pause().stop();

        row(list, 1).performClick();
        // Delayed work gets 200 ms to run before the finish is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Robolectric does not route results between activities, so the list's result intent is
        // handed to the main screen by hand.
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        controller.restart().resume();
        ShadowLooper.idleMainLooper();

        // Opened again, the main screen now sends the place's camera, shadow mode and its objects.
        drawerRow(main, 5);
        Intent again = sentFrom(main).intent;
        CameraPosition camera = again.getParcelableExtra("EXTRA_MAP_CAM_POS");
        assertEquals(new LatLng(47.0707, 15.4395), camera.target);
        assertEquals(17.25f, camera.zoom, 0f);
        assertEquals(120f, camera.bearing, 0f);
        assertEquals(40f, camera.tilt, 0f);
        // The default of true means false can only come from the extra itself.
        assertFalse(again.getBooleanExtra("EXTRA_MAP_MODE_SUN_POS", true));
        ArrayList<MapPoint> objects = again.getParcelableArrayListExtra("EXTRA_MAP_SHADOW_OBJECTS");
        assertEquals(2, objects.size());
        assertEquals(shadows.get(1).getPosition(), objects.get(1).getPosition());
        assertEquals(4.5f, objects.get(1).getHeight(), 0f);
    }

    @Test
    public void deletedPlaceStaysDeletedAfterRestart() {
        storePlaces(new SolarDay(VIENNA, 15f, 0f, 0f, "Keep", null, 0xFF0000FF, null, null),
                new SolarDay(new LatLng(47.0, 15.4), 12f, 0f, 0f, "Remove", null, 0xFFFF0000, null, null));
        MainActivity main = startMain().get();
        drawerRow(main, 5);
        MySunnytracksActivity list = open(sentFrom(main));

        // Row 2 is the second stored place, "Remove"; its long click opens a menu in a platform
        // AlertDialog.
        assertTrue(row(list, 2).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Two rows stay: the current place and "Keep".
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rvMySunnytracks)).getAdapter().getItemCount());

        // Opened again from the main screen, only "Keep" is left.
        drawerRow(main, 5);
        MySunnytracksActivity again = open(sentFrom(main));
        // The deletion was saved to preferences, so a new list built from them shows it too.
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.rvMySunnytracks)).getAdapter().getItemCount());
        assertEquals("Keep", text(row(again, 1), R.id.tvItemLabel));
    }

    @Test
    public void upClosesWithoutResult() {
        MainActivity main = startMain().get();
        // The camera before the list opens; a cancelled result must leave it unchanged.
        CameraPosition before = map(main).getCameraPosition();
        drawerRow(main, 5);
        IntentForResult sent = sentFrom(main);
        MySunnytracksActivity list = open(sent);

        assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());
        // Up finishes with RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertNull(shadowOf(list).getResultIntent());
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before.target, map(main).getCameraPosition().target);
    }
}
