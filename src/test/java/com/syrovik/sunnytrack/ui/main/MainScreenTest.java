/*
 * Robolectric tests that drive the main map screen as a user does: touches dispatched to the map
 * view, search queries, drawer rows, dialog buttons, and sensor and location events. Results are
 * read back from the map's camera, from its marker and polyline lists reached by reflection, and
 * from the latest dialog and the next started intent. start() creates the activity and sets
 * controller and main, so every helper that touches main needs it first; restart() tears the
 * activity down and starts it again with the same preferences. The static found and offline fields
 * of the FedGeocoder shadow decide what a place search returns and are reset before each test.
 */
package com.syrovik.sunnytrack.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.*;
import android.location.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.*;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.FedGeocoder;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.*;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.ar3d.AR3DViewActivity;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.help.HelpActivity;
import com.syrovik.sunnytrack.ui.mysunnytracks.MySunnytracksActivity;
import com.syrovik.sunnytrack.ui.settings.SettingsActivity;
import com.syrovik.sunnytrack.ui.sundata.SunDataActivity;
import com.syrovik.sunnytrack.util.LocationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/** The main map screen's jobs, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class MainScreenTest {


    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests write settings into these default preferences, either before start or while the screen
     * runs, and the following assertions show how the screen reacts to them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // FedGeocoder's fields are static, so without this reset a test would inherit the previous
        // test's hits or offline state.
        FedGeocoder.found = new ArrayList<>();
        FedGeocoder.offline = false;
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the looper work posted during creation so the map and fragments are ready before
        // main is used.
        ShadowLooper.idleMainLooper();
        main = controller.get();
    }

    private void restart() {
        // Full teardown first, so that the next start behaves like a fresh launch that reads what
        // the previous run saved.
        controller.pause().stop().destroy();
        start();
    }

    /** Lets the background threads (AsyncTask, sun calculation) report through the main looper. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 3000 times with 10 ms real sleeps, about 30 seconds, idling the main looper
        // each round so results posted from worker threads get delivered; the final call asserts,
        // so a timeout fails with "in time".
        for (int i = 0; i < 3000 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("in time", done.call());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due in that span,
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the map stand-in keeps (the real SDK shows it only on screen). */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the owner's own class, so the name must be a field
        // declared there, not an inherited one.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private List<Marker> markers() throws Exception { return field(main.map, "markers"); }

    private List<Polyline> lines() throws Exception { return field(main.map, "polylines"); }

    private List<Marker> objects() throws Exception {
        // Objects are the markers titled "Object"; the long-press marker and the saved-place
        // markers are left out.
        return markers().stream().filter(m -> "Object".equals(m.getTitle())).collect(Collectors.toList());
    }

    /** The shadow line of an object: the one that starts at its marker. */
    private List<LatLng> shadowLine(Marker object) throws Exception {
        // Lines with no points are skipped, and an object without a line yields an empty list,
        // which the tests read as "no shadow".
        return lines().stream().map(Polyline::getPoints).filter(p -> !p.isEmpty() && p.get(0).equals(object.getPosition()))
                .findFirst().orElse(Collections.emptyList());
    }

    /** Where the map stand-in draws a place (the real SDK's Projection.toScreenLocation). */
    private PointF onScreen(LatLng latLng) throws Exception {
        // screenPointOf is private on the map class, so it is reached through reflection with
        // access forced on.
        java.lang.reflect.Method m = GoogleMap.class.getDeclaredMethod("screenPointOf", LatLng.class);
        m.setAccessible(true);
        return (PointF) m.invoke(main.map, latLng);
    }

    private View mapView() { return main.getSupportFragmentManager().findFragmentById(R.id.map).getView(); }

    /** A finger on the map: down, held for holdMs (a long press from 500 ms), moved by dx, dy, up. */
    private void touch(float x, float y, long holdMs, float dx, float dy) {
        View view = mapView();
        // Every event of the gesture shares this down time, which is how MotionEvent ties the
        // events into one stream.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The hold advances the looper clock between down and up, so delayed touch callbacks such
        // as long-press detection fire during it.
        idle(holdMs);
        // Moves in four equal steps only when there is a displacement; for dx = 60 the x positions
        // are x+15, x+30, x+45 and x+60, and the up event lands at the end point.
        for (int i = 1; i <= 4 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * A 50 ms hold stays well below the 500 ms long-press delay, so this counts as a tap.
     */
    private void tap(PointF at) { touch(at.x, at.y, 50, 0, 0); }

    private void longPress(PointF at) { touch(at.x, at.y, 1000, 0, 0); }

    /**
     * The map view's centre shifted by dx pixels horizontally; centre(-120) is 120 px left of it,
     * which keeps a second object apart from the first.
     */
    private PointF centre(float dx) { return new PointF(mapView().getWidth() / 2f + dx, mapView().getHeight() / 2f); }

    /**
     * The most recently shown dialog anywhere, so helpers act on whatever opened last, including a
     * dialog from a different activity.
     */
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static String text(Dialog dialog, int id) { return ((TextView) dialog.findViewById(id)).getText().toString(); }

    /**
     * Only valid while the latest dialog is an AlertDialog; the looper is idled so the click's
     * posted results run before the next assertion.
     */
    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each call consumes one recorded start, so a test reads started intents in the order they
     * were started.
     */
    private Intent started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("an activity is started", intent);
        return intent;
    }

    /** The intent as the receiving activity gets it on a device: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before reading; without this the read would begin after
        // the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The test class loader is set so the app's own Parcelable extras, such as the MapPoint
        // list, can be read back from the copy.
        copy.setExtrasClassLoader(MainScreenTest.class.getClassLoader());
        return copy;
    }

    private void drawerRow(int row) {
        MainDrawer.tap(main, row);
    }

    /** Runs the drawer's slide frame by frame. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames, about one second; computeScroll advances the slide each frame, so
        // isDrawerOpen reflects the finished state.
        for (int i = 0; i < 60; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    private SearchView searchView() {
        Toolbar toolbar = main.findViewById(R.id.tbMainToolbar);
        // The SearchView is the action view of the toolbar's search item, so the toolbar menu must
        // already be inflated.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search_location).getActionView();
    }

    private void search(String query) {
        // Passing true submits the query, which is what starts a search; the looper is idled so
        // the submit's posted work runs.
        searchView().setQuery(query, true);
        ShadowLooper.idleMainLooper();
    }

    /** An address known down to: 4 house number, 3 street, 2 town, 1 region, 0 country. */
    private static Address address(double lat, double lng, String line, int detail) {
        Address a = new Address(Locale.US);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, line);
        // Higher detail fills more fields: detail 4 sets number, street, locality and region,
        // while detail 0 leaves all four null. For example, detail 2 sets only the locality and
        // the region.
        a.setSubThoroughfare(detail > 3 ? "3" : null);
        a.setThoroughfare(detail > 2 ? "Stephansplatz" : null);
        a.setLocality(detail > 1 ? "Wien" : null);
        a.setAdminArea(detail > 0 ? "Wien" : null);
        return a;
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private void assertCamera(double lat, double lng, float zoom) {
        // LatLng equality is exact, so these checks hold only when the camera lands on precisely
        // these values.
        assertEquals(new LatLng(lat, lng), main.map.getCameraPosition().target);
        assertEquals(zoom, main.map.getCameraPosition().zoom, 0);
    }

    private TimeMenuFragment timeMenu() { return (TimeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment); }

    /** Sets the time menu's time, as its pickers do. */
    private void setTime(String utc) {
        // Instant.parse needs an ISO-8601 instant ending in Z; its epoch milliseconds are written
        // into the time menu's own calendar before the change is announced.
        timeMenu().getSyncedCalendar().setTimeInMillis(Instant.parse(utc).toEpochMilli());
        timeMenu().notifyTimeChanged();
    }

    /** Long-presses the map and places an object of the typed height from the sheet. */
    private Marker placeObject(PointF at, String height) throws Exception {
        // The count taken before the press makes the new object the one at index before; this
        // relies on new objects being appended to the marker list.
        int before = objects().size();
        longPress(at);
        // The add-object chip is shown only in shadow mode (another test finds it GONE in
        // sun-position mode), so calling this in any other mode fails here.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.chAddShadowSimObject).getVisibility());
        dialog().findViewById(R.id.chAddShadowSimObject).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) dialog().findViewById(R.id.etObjectHeight)).setText(height);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before + 1, objects().size());
        return objects().get(before);
    }

    @Test
    public void searchByNameMovesToTheHitAtTheZoomOfItsDetail() throws Exception {
        start();
        View progress = main.findViewById(R.id.pbLocSearchInProgress);
        // Expected zoom by detail, from country to house number. Each hit has latitude 48 +
        // detail, so every round moves to a new place; for example, detail 2 goes to 50, 16 at
        // zoom 13.
        float[] zooms = {5, 9, 13, 16, 18};
        for (int detail = 0; detail <= 4; detail++) {
            FedGeocoder.found = Collections.singletonList(address(48 + detail, 16, "Wien", detail));
            searchView().setQuery(" Wien ", true);
            // The progress bar must already be visible right after submit, before the background
            // lookup reports, and the padded query must still start a search.
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertCamera(48 + detail, 16, zooms[detail]);
        }
        Address house = address(48.2085, 16.3731, "Stephansplatz 3, Wien", 4);
        Address town = address(47.07, 15.44, "Graz", 2);

        // Two hits: the picker lists both (default "if_multiple_results"); a pick moves there.
        FedGeocoder.found = Arrays.asList(house, town);
        search("Platz");
        waitFor(() -> progress.getVisibility() == View.GONE);
        // The picker lists one address line per hit, in the order the geocoder returned them, so
        // item 1 is the second hit.
        AlertDialog picker = (AlertDialog) dialog();
        assertEquals(2, picker.getListView().getAdapter().getCount());
        assertEquals("Graz", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker.getListView()).performItemClick(1);
        // Graz was built at detail 2, so the camera goes there at the town zoom of 13.
        assertCamera(47.07, 15.44, 13);
        // With "never" there is no picker and the first hit, the house at detail 4, is used at
        // zoom 18; the latest dialog is still the earlier picker.
        prefs.edit().putString("pref_search_show_results", "never").commit();
        search("Platz");
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertCamera(48.2085, 16.3731, 18);
        assertEquals("no picker", picker, dialog());

        FedGeocoder.found = Collections.emptyList();
        search("Nowhere");
        waitFor(() -> progress.getVisibility() == View.GONE);
        // No hits produce a message dialog, and an offline geocoder produces a different failure
        // message.
        assertEquals(main.getString(R.string.msg_no_results), text(dialog(), android.R.id.message));
        FedGeocoder.offline = true;
        search("Wien");
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(main.getString(R.string.msg_location_request_failed), text(dialog(), android.R.id.message));

        Dialog last = dialog();
        // A blank query must not show progress, open a dialog or move the camera, so the camera is
        // still on the house from above.
        search("   ");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("an empty query does nothing", last, dialog());
        assertCamera(48.2085, 16.3731, 18);
    }

    @Test
    public void typedCoordinatesAreOfferedAndMoveTheCameraAtZoom16() throws Exception {
        start();
        SearchView search = searchView();
        // The degree sign is accepted, and the offered row shows the pair with four decimals in
        // its text2 column.
        search.setQuery("48.2°, 16.37", false);
        Cursor rows = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("48.2000, 16.3700", rows.getString(rows.getColumnIndex("text2")));
        // The user picks the offered row.
        SearchView.SearchAutoComplete field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        // Calls the suggestion list's item listener directly with position 0, as a tap on the only
        // row would; the view arguments are not needed for this.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertCamera(48.2, 16.37, 16);
        // A submitted coordinate pair also moves the camera straight to it at zoom 16, with no row
        // being picked.
        search("-33.86, 151.21");
        assertCamera(-33.86, 151.21, 16);

        // Out of range: no row, and a submit searches by name.
        search.setQuery("95, 10", false);
        // Latitude 95 lies outside ±90, so no coordinate row is offered.
        assertEquals(0, search.getSuggestionsAdapter().getCursor().getCount());
        // Longitude 190 lies outside ±180, so the submit becomes a name search; found is empty
        // since setUp, so the camera stays on the last coordinates.
        search.setQuery("48.2, 190", true);
        View progress = main.findViewById(R.id.pbLocSearchInProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertCamera(-33.86, 151.21, 16);
    }

    @Test
    public void tapsCycleTopBarTimeMenuAndSunOverlay() {
        start();
        View[] views = {main.findViewById(R.id.layoutMainToolbarTopContainer), timeMenu().getView(),
                main.findViewById(R.id.sicvSunInfoCircle)};
        // Expected visibility of top bar, time menu and sun circle after each tap: first only the
        // circle stays, then all are hidden, then all return.
        int[][] steps = {{View.GONE, View.GONE, View.VISIBLE}, {View.GONE, View.GONE, View.GONE},
                {View.VISIBLE, View.VISIBLE, View.VISIBLE}};
        for (int[] step : steps) {
            tap(centre(0));
            // Advances one second so that visibility changes run after each tap before they are
            // checked.
            idle(1000);
            for (int v = 0; v < 3; v++) assertEquals(step[v], views[v].getVisibility());
        }
    }

    private static final String LINE = "Stephansplatz 3, 1010 Wien";

    /** Starts the main screen, long-presses a place whose address resolves and waits until the sheet shows it. */
    private Dialog sheetWithAddress() throws Exception {
        // Set before start so the background lookup for the pressed point returns LINE at detail
        // 4.
        FedGeocoder.found = Collections.singletonList(address(48.2085, 16.3731, LINE, 4));
        start();
        longPress(new PointF(100, 150));
        Dialog sheet = dialog();
        // The address arrives from a background lookup after the sheet opens, so the helper waits
        // for it instead of reading the sheet at once.
        waitFor(() -> LINE.equals(text(sheet, R.id.tvLocationAddress)));
        return sheet;
    }

    @Test
    public void longPressSheetShowsThePlaceAndItsChipsAct() throws Exception {
        Dialog sheet = sheetWithAddress();
        // The map centres on the pressed point, which gets a temporary marker.
        LatLng pressed = main.map.getCameraPosition().target;
        // The coordinates text is LocationUtils.formatLatLng of the camera target, because the
        // camera centres on the pressed point.
        assertEquals(LocationUtils.formatLatLng(pressed), text(sheet, R.id.tvLocationLatLng));
        assertEquals(pressed, markers().get(0).getPosition());
        assertEquals("no objects in sun-position mode", View.GONE, sheet.findViewById(R.id.chAddShadowSimObject).getVisibility());

        sheet.findViewById(R.id.chOpenInDataView).performClick();
        Intent sunData = started();
        assertEquals(SunDataActivity.class.getName(), sunData.getComponent().getClassName());
        // The pressed place goes to the sun data screen as extras, and its longitude is checked
        // here.
        assertEquals(pressed.longitude, sunData.getDoubleExtra("EXTRA_SEL_LOCATION_LNG", 0), 0);

        sheet.findViewById(R.id.chAddToMySunnytracks).performClick();
        // The intent is parcelled before the list screen is built from it, as on a device; its add
        // dialog must take the address as the name.
        Robolectric.buildActivity(MySunnytracksActivity.class, parcelled(started())).setup();
        assertEquals("the add dialog opens with the address as name", LINE,
                ((EditText) dialog().findViewById(R.id.etName)).getText().toString());

        sheet.cancel();
        ShadowLooper.idleMainLooper();
        // Cancelling the sheet must leave the map with no markers at all.
        assertTrue("closing the sheet removes its marker", markers().isEmpty());
    }

    @Test
    public void aSheetWithNoAddressOffersNoEarlierAddressAsName() throws Exception {
        // The first sheet found LINE; the second press, at another point with no hits, must not
        // carry that address over as the name.
        sheetWithAddress().cancel();

        // At sea no address is found: the sheet shows only the coordinates.
        FedGeocoder.found = Collections.emptyList();
        // An empty geocoder result leaves the sheet with coordinates only, and adding to My
        // Sunnytracks must then leave the name field empty.
        longPress(new PointF(300, 400));
        dialog().findViewById(R.id.chAddToMySunnytracks).performClick();
        Robolectric.buildActivity(MySunnytracksActivity.class, parcelled(started())).setup();
        assertEquals("", ((EditText) dialog().findViewById(R.id.etName)).getText().toString());
    }

    @Test
    public void shadowObjectCastsItsShadowAwayFromTheSun() throws Exception {
        start();
        // Midday UTC. The sunAtCamera check below requires the sun to be more than 50° up at the
        // camera target, so both shadow lines exist.
        setTime("2024-06-21T12:00:00Z");
        // Drawer row 4 switches to shadow mode: the toolbar gets the shadow logo, the sun circle
        // hides, and after 600 ms an info dialog appears.
        drawerRow(4);
        assertEquals(R.drawable.ic_shadow_sim_blue, shadowOf(((Toolbar) main.findViewById(R.id.tbMainToolbar)).getLogo()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sicvSunInfoCircle).getVisibility());
        idle(600);
        assertEquals(main.getString(R.string.info_window_shadow_mode_text), text(dialog(), R.id.tvDialogInfoContent));
        press(AlertDialog.BUTTON_POSITIVE);

        // A 10 m object: at an elevation of 60° its shadow would be 10 / tan 60° ≈ 5.77 m long.
        Marker tall = placeObject(centre(0), "10");
        waitFor(() -> shadowLine(tall).size() == 2);
        Coordinate sun = sunAtCamera();
        assertTrue("the sun is up", sun.getElevation() > 50);
        assertShadow(tall, 10, sun);
        // An empty height field gives an object whose shadow matches 6.5 m, as the assertShadow
        // call checks.
        Marker unset = placeObject(centre(-120), "");
        waitFor(() -> shadowLine(unset).size() == 2);
        assertShadow(unset, 6.5, sunAtCamera());

        // Midnight UTC puts the sun below the horizon here, so both objects' shadow lines must
        // become empty.
        setTime("2024-06-21T00:00:00Z");
        waitFor(() -> shadowLine(tall).isEmpty() && shadowLine(unset).isEmpty());

        // A tap opens the object's info window; a long press on it, confirmed, removes it.
        PointF at = onScreen(tall.getPosition());
        tap(at);
        longPress(at);
        assertEquals(main.getString(R.string.msg_confirm_remove_object), text(dialog(), android.R.id.message));
        press(AlertDialog.BUTTON_POSITIVE);
        // Only the long-pressed object is removed; the other stays.
        assertEquals(Collections.singletonList(unset), objects());
        assertEquals(2, lines().size());
    }

    /** Where the sun stands (azimuth, elevation) for the camera target at the time menu's time. */
    private Coordinate sunAtCamera() {
        // The expected position is computed independently with SunCalculator from the camera
        // target and the time menu's calendar and date-slider flag.
        LatLng place = main.map.getCameraPosition().target;
        return new SunCalculator().calculate(new SunCalcResult.CalcParams(place.latitude, place.longitude,
                timeMenu().getSyncedCalendar(), timeMenu().isDateSliderShown())).getSunPosition();
    }

    /** Length height / tan(elevation), heading away from the sun's azimuth. */
    private void assertShadow(Marker object, double height, Coordinate sun) throws Exception {
        List<LatLng> line = shadowLine(object);
        // Expected length is height / tan(elevation), and the tolerance is 0.1 % of that length;
        // for example 10 m at 60° gives 5.77 m ± 6 mm.
        double length = height / Math.tan(Math.toRadians(sun.getElevation()));
        assertEquals(length, SphericalUtil.computeDistanceBetween(line.get(0), line.get(1)), length * 0.001);
        double heading = SphericalUtil.computeHeading(line.get(0), line.get(1));
        // heading − azimuth + 180, wrapped into [0, 360) by the double modulo, is 0 when the line
        // points opposite the sun: azimuth 180 with heading 0 gives 0, and azimuth 0 with heading
        // −180 gives 0. The tolerance is 0.1°.
        assertEquals(0, ((heading - sun.getAzimuth() + 180) % 360 + 360) % 360, 0.1);
    }

    @Test
    public void shadowModeAndObjectsSurviveRecreationAndLeavingDropsThem() throws Exception {
        start();
        setTime("2024-06-21T12:00:00Z");   // the time menu keeps it across the recreation
        drawerRow(4);
        idle(600);
        // The neutral button turns the shadow-mode info dialog off, which the end of this test
        // relies on.
        press(AlertDialog.BUTTON_NEUTRAL);   // don't show again
        Marker object = placeObject(centre(0), "3");

        // Recreation must bring back shadow mode, the object and its shadow without any user
        // action.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // recreate makes a new activity instance, and every helper reads main.map, so main has to
        // be refreshed here.
        main = controller.get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sicvSunInfoCircle).getVisibility());
        assertEquals(object.getPosition(), objects().get(0).getPosition());
        waitFor(() -> shadowLine(objects().get(0)).size() == 2);
        drawerRow(4);   // chosen again: the map is redrawn and the shadow stays
        waitFor(() -> shadowLine(objects().get(0)).size() == 2);

        Dialog before = dialog();
        // Row 1 returns to sun-position mode: the sun circle shows again and the objects are
        // cleared.
        drawerRow(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sicvSunInfoCircle).getVisibility());
        assertTrue(objects().isEmpty());
        drawerRow(4);
        idle(600);
        assertTrue("the objects are gone", objects().isEmpty());
        // Same dialog object as before: re-entering shadow mode showed no new info dialog, because
        // of the earlier neutral press.
        assertEquals("the info window is not shown again", before, dialog());
    }

    @Test
    public void layersSheetSwitchesMapTypesAndDarkModeGetsTheNightStyle() throws Exception {
        start();
        int[] tiles = {R.id.llMapTypeNormal, R.id.llMapTypeSatellite, R.id.llMapTypeTerrain};
        int[] types = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_TERRAIN};
        // Tiles are picked in the order terrain, satellite, normal, so each pick follows a
        // different one; the satellite tile gives HYBRID while labels are on by default.
        for (int i : new int[]{2, 1, 0}) {
            main.findViewById(R.id.fabMapLayers).performClick();
            Dialog sheet = dialog();
            sheet.findViewById(tiles[i]).performClick();
            assertEquals(types[i], main.map.getMapType());
            // Only the chosen tile may be marked activated.
            for (int t = 0; t < 3; t++) assertEquals(t == i, sheet.findViewById(tiles[t]).isActivated());
            sheet.dismiss();
        }
        // By day, the map has no custom style object set.
        assertNull("day: the plain style", field(main.map, "style"));
        main.findViewById(R.id.fabMapLayers).performClick();
        dialog().findViewById(R.id.llMapTypeSatellite).performClick();
        // The labels setting takes effect on the shown map as soon as it is committed, without
        // another tile click.
        prefs.edit().putBoolean("pref_map_type_sat_with_labels", false).commit();
        assertEquals("satellite without labels", GoogleMap.MAP_TYPE_SATELLITE, main.map.getMapType());

        // With the night qualifier a new start is made, and choosing the normal type must load the
        // night style from its raw resource.
        RuntimeEnvironment.setQualifiers("+night");
        start();
        main.findViewById(R.id.fabMapLayers).performClick();
        dialog().findViewById(R.id.llMapTypeNormal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.map.getMapType());
        MapStyleOptions style = field(main.map, "style");
        assertEquals(MapStyleOptions.loadRawResourceStyle(main, R.raw.mapstyle_night).getJson(), style.getJson());
    }

    @Test
    public void myLocationButtonFollowsThenTurnsWithTheCompassThenGoesNorthUp() throws Exception {
        start();
        // The first start asks for fine location permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // A denial hides the my-location button, and after a restart no request is made again.
        main.onRequestPermissionsResult(59, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, main.findViewById(R.id.fabMyLocation).getVisibility());
        restart();
        assertNull("the denial is remembered", shadowOf(main).getLastRequestedPermission());
        controller.pause().stop().destroy();

        // Fine location is granted, a rotation-vector sensor is added and both location providers
        // are turned off.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        FloatingActionButton fab = main.findViewById(R.id.fabMyLocation);
        fab.performClick();
        // With both providers off, pressing the button shows the "location services deactivated"
        // dialog and leaves the button untinted, that is, not tracking.
        assertEquals(main.getString(R.string.msgtitle_location_services_deactivated),
                text(dialog(), androidx.appcompat.R.id.alertTitle));
        assertNull("not tracking", fab.getSupportImageTintList());

        dialog().dismiss();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is on and has a last known fix: the press moves the camera there at zoom 18, and
        // later fixes are followed.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.2, 16.37));
        fab.performClick();
        ShadowLooper.idleMainLooper();
        assertCamera(48.2, 16.37, 18);
        shadowOf(locations).simulateLocation(fix(48.21, 16.38));
        ShadowLooper.idleMainLooper();
        assertCamera(48.21, 16.38, 18);

        // Second press: the compass turns the map. The device points east, with low accuracy.
        fab.performClick();
        // Second press: the icon changes to the compass.
        assertEquals(R.drawable.ic_compass_blue, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // Half angle −45° about z: the rotation vector (0, 0, sin, cos) is a −90° turn, which must
        // give a map bearing of 90° plus the magnetic declination at the last fix, within 0.5°.
        float half = (float) Math.toRadians(-45);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).setTimestamp(1).build());
        ShadowLooper.idleMainLooper();
        float declination = new GeomagneticField(48.21f, 16.38f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, main.map.getCameraPosition().bearing, 0.5);
        // The sensor's low accuracy is reported in the accuracy chip of the dialog that opens.
        assertEquals(main.getString(R.string.compass_accuracy_low), text(dialog(), R.id.chAccuracy));

        // Third press: north up at the last fix, and no more following.
        fab.performClick();
        // Third press: north up at the last fix and no tint; a fix arriving afterwards no longer
        // moves the camera.
        ShadowLooper.idleMainLooper();
        assertCamera(48.21, 16.38, 18);
        assertEquals(0, main.map.getCameraPosition().bearing, 0);
        assertNull(fab.getSupportImageTintList());
        shadowOf(locations).simulateLocation(fix(48.3, 16.5));
        ShadowLooper.idleMainLooper();
        assertCamera(48.21, 16.38, 18);

        // Following again, until the user drags the map.
        fab.performClick();
        ShadowLooper.idleMainLooper();
        // Following resumes at the newest fix, 48.3, 16.5, which arrived while following was off.
        assertCamera(48.3, 16.5, 18);
        // A drag with no hold, 60 by 40 px, stops following: the tint goes and a later fix leaves
        // the camera where the drag put it.
        touch(100, 150, 0, 60, 40);
        assertNull(fab.getSupportImageTintList());
        LatLng dragged = main.map.getCameraPosition().target;
        shadowOf(locations).simulateLocation(fix(48.4, 16.6));
        ShadowLooper.idleMainLooper();
        assertEquals(dragged, main.map.getCameraPosition().target);
    }

    @Test
    public void savedPlacesShowAndTheMySunnytracksRoundTripRestoresThePlace() throws Exception {
        // Two saved places are stored as JSON under PREF_MY_PLACES before start, one red and one
        // blue.
        prefs.edit().putString("PREF_MY_PLACES", new Gson().toJson(Arrays.asList(
                new SolarDay(new LatLng(47.0, 11.0), 14f, 0f, 0f, "Hut", null, Color.RED, "Great view", null),
                new SolarDay(new LatLng(46.5, 12.0), 15f, 0f, 0f, "Lake", null, Color.BLUE, "Lake", null)))).commit();
        start();
        assertEquals("Hut", markers().get(0).getTitle());
        // Each marker's hue is read through its icon by reflection: red gives 0 and blue gives
        // 240, their HSV hues.
        assertEquals(0f, (float) field(field(markers().get(0), "icon"), "hue"), 0.01f);
        assertEquals(240f, (float) field(field(markers().get(1), "icon"), "hue"), 0.01f);
        // Its info window opens My Sunnytracks scrolled to that entry.
        search("46.5, 12.0");
        // The search first centres the map on the Lake, so its screen point lies inside the map
        // view for the two taps.
        PointF lake = onScreen(new LatLng(46.5, 12.0));
        tap(lake);
        tap(lake);
        // The started intent carries 1, the Lake's index in the saved list.
        assertEquals(1, started().getIntExtra("EXTRA_SCROLL_TO_ENTRY", -1));

        // Saved in shadow mode with one object: the intent, through a parcel, opens the add dialog.
        drawerRow(4);
        // Waits for the shadow-mode info dialog to be due before placing an object.
        idle(600);
        Marker object = placeObject(centre(0), "4");
        CameraPosition camera = main.map.getCameraPosition();
        main.findViewById(R.id.fabSave).performClick();
        Intent save = started();
        Intent sent = parcelled(save);
        // The object's height of 4 m must survive parcelling inside the MapPoint list extra.
        ArrayList<MapPoint> sentObjects = sent.getParcelableArrayListExtra("EXTRA_MAP_SHADOW_OBJECTS");
        assertEquals(4f, sentObjects.get(0).getHeight(), 0);
        // My Sunnytracks adds the place; meanwhile the main screen goes elsewhere in sun mode.
        ActivityController<MySunnytracksActivity> list = Robolectric.buildActivity(MySunnytracksActivity.class, sent).setup();
        // The positive button confirms the list screen's add dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        drawerRow(1);
        search("10, 10");
        // The main screen is moved elsewhere in sun mode with no objects, so everything checked
        // afterwards has to come from the returned result.
        assertTrue(objects().isEmpty());

        // The place is picked there and comes back.
        RecyclerView rows = list.get().findViewById(R.id.rvMySunnytracks);
        // Idles so the list binds its rows. The assertions below require row 1 to be the entry
        // just added.
        idle(100);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        // Paused, given the result, then resumed, in the order a device follows when returning
        // from another screen.
        controller.pause();
        shadowOf(main).receiveResult(save, Activity.RESULT_OK, parcelled(shadowOf(list.get()).getResultIntent()));
        controller.resume();
        ShadowLooper.idleMainLooper();
        // The saved camera target and zoom, shadow mode and the object are all restored from the
        // returned entry.
        assertEquals(camera.target, main.map.getCameraPosition().target);
        assertEquals(camera.zoom, main.map.getCameraPosition().zoom, 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sicvSunInfoCircle).getVisibility());
        assertEquals(object.getPosition(), objects().get(0).getPosition());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndActions() {
        RuntimeEnvironment.setQualifiers("nl");   // a language the app lacks: the translate row shows
        start();
        Class<?>[] screens = {SunDataActivity.class, AR3DViewActivity.class, MySunnytracksActivity.class,
                SettingsActivity.class, HelpActivity.class};
        // Each row index pairs with the screen at the same index in screens. Only the first, sun
        // data, has its extras checked; the continue skips the others.
        int[] rows = {2, 3, 5, 7, 8};
        for (int i = 0; i < rows.length; i++) {
            drawerRow(rows[i]);
            Intent intent = started();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i > 0) continue;
            Calendar time = timeMenu().getSyncedCalendar();
            // The camera latitude, the time in milliseconds and the time zone ID of the time
            // menu's calendar are passed on.
            assertEquals(main.map.getCameraPosition().target.latitude, intent.getDoubleExtra("EXTRA_SEL_LOCATION_LAT", 0), 0);
            assertEquals(time.getTimeInMillis(), intent.getLongExtra("EXTRA_SEL_TIME", 0));
            assertEquals(time.getTimeZone().getID(), intent.getStringExtra("EXTRA_SEL_TIMEZONE"));
        }

        // Row 9 opens the store page, row 10 shares through a chooser whose EXTRA_INTENT carries
        // the text, and row 11 opens a dialog with a Send button.
        drawerRow(9);
        assertEquals("market://details?id=com.syrovik.sunnytrack", started().getDataString());
        drawerRow(10);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.app_name) + " App: https://play.google.com/"));
        drawerRow(11);
        assertEquals(main.getString(R.string.send), ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog().dismiss();
        // Row 12 shows the translate dialog, which exists under this qualifier; confirming it
        // starts a mail chooser to the support address.
        drawerRow(12);
        assertEquals(main.getString(R.string.dialog_text_translate_app), text(dialog(), R.id.tvDialogInfoContent));
        press(AlertDialog.BUTTON_POSITIVE);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + main.getString(R.string.support_email), mail.getDataString());
        assertEquals("Sunnytrack Translation", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The menu key toggles the drawer, Back closes it, and a second Back leaves.
        DrawerLayout drawer = main.findViewById(R.id.navigation_drawer_layout);
        KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        // Three menu-key presses must give open, closed, open, each read after settle() finishes
        // the slide.
        for (boolean open : new boolean[]{true, false, true}) {
            main.onKeyDown(KeyEvent.KEYCODE_MENU, menuKey);
            settle(drawer);
            assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
        }
        // The first Back only closes the open drawer; the second one finishes the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void ratePromptComesAfterFiveLaunchesAndSixDaysAndItsButtonsAct() {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences rate = app.getSharedPreferences("rate_app_dlg", Context.MODE_PRIVATE);
        // One day in milliseconds; the long literal keeps the product from overflowing int.
        long day = 24 * 3600 * 1000L;
        // Four earlier launches and a first launch 3 days ago: this start is the fifth and is
        // counted, but day 3 is still too early for the prompt.
        rate.edit().putLong("app_launches_count", 4).putLong("first_launch_date", System.currentTimeMillis() - 3 * day).commit();
        assertNull("fifth launch on day 3", ratePrompt());
        assertEquals(5, rate.getLong("app_launches_count", 0));

        // Seven days back is late enough, so the next start shows the prompt.
        rate.edit().putLong("first_launch_date", System.currentTimeMillis() - 7 * day).commit();
        assertNotNull(ratePrompt());
        press(AlertDialog.BUTTON_NEUTRAL);   // remind me later: the wait starts over
        // "Later" resets the launch count to 0, so the next start shows nothing.
        assertEquals(0, rate.getLong("app_launches_count", -1));
        assertNull(ratePrompt());

        // With the count and date set again the prompt returns; rating opens the store page and no
        // prompt follows on the next start.
        rate.edit().putLong("app_launches_count", 4).putLong("first_launch_date", System.currentTimeMillis() - 7 * day).commit();
        assertNotNull(ratePrompt());
        press(AlertDialog.BUTTON_POSITIVE);   // rate now: the store page, then never again
        assertEquals("market://details?id=com.syrovik.sunnytrack", started().getDataString());
        assertNull(ratePrompt());
    }

    /** Starts the app and returns the rate prompt it shows, or null. */
    private Dialog ratePrompt() {
        // Clears the latest dialog so a dialog left over from an earlier start can't be returned.
        ShadowDialog.reset();
        start();
        Dialog shown = dialog();
        // Only a dialog that is showing and holds the rate text counts; any other dialog gives
        // null.
        return shown != null && shown.isShowing() && main.getString(R.string.dialog_text_suggest_rate_app)
                .equals(text(shown, R.id.tvDialogInfoContent)) ? shown : null;
    }

    @Test
    public void cameraAndMapTypeAreKeptForTheNextStartAsThePreferencesSay() {
        start();
        // Coordinates put the camera at zoom 16 so the restart can check the exact target and
        // zoom.
        search("48.2, 16.37");
        // Tilt and bearing come from two-finger gestures, which the plain map view lacks.
        main.map.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.builder(main.map.getCameraPosition()).tilt(30).bearing(45).build()));
        main.findViewById(R.id.fabMapLayers).performClick();
        dialog().findViewById(R.id.llMapTypeTerrain).performClick();
        // The restart must restore target, zoom, tilt, bearing and map type from the previous run.
        restart();
        assertCamera(48.2, 16.37, 16);
        assertEquals(30, main.map.getCameraPosition().tilt, 0);
        assertEquals(45, main.map.getCameraPosition().bearing, 0);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, main.map.getMapType());

        // These settings make a start use a fixed world-map position and the satellite type, shown
        // as HYBRID because labels are on by default.
        prefs.edit().putString("pref_map_pos_initial", "map_pos_world_map").putString("pref_map_type_initial", "map_type_satellite").commit();
        restart();
        assertEquals(new LatLng(51.50530, -0.07550), main.map.getCameraPosition().target);
        assertEquals("satellite, with labels", GoogleMap.MAP_TYPE_HYBRID, main.map.getMapType());

        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-33.86, 151.21));
        // With the current-location setting, the start goes to the last known GPS fix at zoom 18.
        prefs.edit().putString("pref_map_pos_initial", "map_pos_current_loc").commit();
        restart();
        assertCamera(-33.86, 151.21, 18);
    }

    @Test
    public void refusedLicenceCheckReportsAndTheScreenGoesOn() throws Exception {
        start();
        // The licensing stand-in refuses; the callback sends the "DA" usage report, which first
        // gives this install its id.
        waitFor(() -> prefs.getString("ph_stuid", null) != null);
        // After the refusal the activity keeps running, and a search still moves the camera.
        assertFalse(main.isFinishing());
        search("48.2, 16.37");
        assertCamera(48.2, 16.37, 16);
    }
}
