/*
 * Robolectric tests that open the settings screen from the main screen's drawer and check the
 * stored defaults and offered values of its preferences, what the time zone, time format,
 * my-location and dark-theme choices change, how the elevation text and the initial map type reach
 * the main screen, and the About, licences and privacy pages with Up navigation. The tests share
 * the default preferences, the main screen's controller kept in a field, and AppCompat's static
 * night mode and open-activity list, which are reset after each test. startMain must run before
 * openSettings, which pauses and stops the main screen and returns the settings activity; tap and
 * pick then act on the fragment shown in the content view and idle the looper so the result of
 * each click is visible.
 */
package com.syrovik.sunnytrack.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SavedCameraPosition;
import com.syrovik.sunnytrack.ui.main.MainActivity;
import com.syrovik.sunnytrack.util.TimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The store the app reads; JUnit creates a new instance for each test, so this is fetched
     * again each time.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Kept so that openSettings and the tests can pause, restart and destroy the main screen.
     */
    private ActivityController<MainActivity> main;

    @After
    public void resetNightMode() throws Exception {
        forgetOpenActivities();
        // The night mode is static and a test changes it, so later tests start again from
        // following the system.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * A night mode change recreates every activity in AppCompat's static list of open ones. That
     * list outlives a Robolectric test, so activities that earlier tests left open (their loopers
     * reset since) are dropped from it first.
     */
    private static void forgetOpenActivities() throws Exception {
        // A private static field of AppCompatDelegate, reached by reflection because it has no
        // public way to be cleared.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /** Taps the drawer's Settings row, pauses the main screen and opens what it started. */
    private SettingsActivity openSettings() {
        MainActivity activity = main.get();
        MainDrawer.tap(activity, 7);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Intents without a component, such as the permission request, are skipped until the first
        // one that names a class.
        while (intent.getComponent() == null) {   // the location permission request at start
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as it is when settings cover it.
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static Fragment shown(Activity settings) {
        // Each settings page replaces the fragment in the content view, so this returns whichever
        // page is showing now.
        return ((SettingsActivity) settings).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Fragment tap(Activity settings, String key) {
        ((PreferenceFragmentCompat) shown(settings)).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return shown(settings);
    }

    /** Opens a list preference's dialog and taps the row that shows the given text. */
    private static void pick(Activity settings, String key, String label) {
        tap(settings, key);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are CharSequence items, so contentEquals compares by text; a missing label ends
            // in the AssertionError below.
            if (label.contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " offers no " + label);
    }

    @Test
    public void preferencesHoldEveryKeyTheCodeReadsWithItsTypeDefaultAndValues() {
        startMain();
        SettingsActivity settings = openSettings();
        // Showing the screen stores each default: its type is the one the code's get* reads.
        Map<String, ?> stored = prefs.getAll();
        Object[][] expected = {
                {"pref_timezone_from_device", true}, {"pref_timezone", TimeZone.getDefault().getID()},
                {"pref_timezone_show_selected", "when_different"},
                {"pref_time_format_24h", DateFormat.is24HourFormat(settings)},
                {"pref_map_pos_initial", "map_pos_last_used"}, {"pref_map_type_initial", "map_type_last_used"},
                {"pref_map_type_sat_with_labels", true}, {"pref_map_show_my_location", true},
                {"pref_map_show_my_places", true}, {"pref_map_show_zoom_controls", false},
                {"pref_sunpos_show_azimuth", true}, {"pref_sunpos_show_elevation", false},
                {"pref_search_show_results", "if_multiple_results"}, {"pref_ar3d_fullscreen", true},
                {"pref_ar3d_include_gyroscope_sensor", true}, {"pref_ar3d_show_3d_grid", false},
                {"pref_ar3d_show_21decjun_path", true}, {"pref_ar3d_show_horizon", true},
                {"pref_shadowsim_shadow_color", ContextCompat.getColor(settings, R.color.shadowsim_shadow_color_default)},
                {"pref_design_dark_theme", "follow_system_settings"}};
        for (Object[] pref : expected) {
            // assertEquals compares the boxed objects, so a default stored with another type, e.g.
            // the string "true" in place of Boolean true, fails even with the same text.
            assertEquals((String) pref[0], pref[1], stored.get((String) pref[0]));
        }
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) shown(settings);
        // The key comes first, and each value after it must be one of that list's entry values;
        // findIndexOfValue gives -1 for a missing one.
        String[][] switchValues = {
                {"pref_timezone_show_selected", "always"},
                {"pref_map_pos_initial", "map_pos_world_map", "map_pos_current_loc"},
                {"pref_map_type_initial", "map_type_normal", "map_type_satellite", "map_type_terrain"},
                {"pref_search_show_results", "always", "if_multiple_results"},
                {"pref_design_dark_theme", "on", "off"}};
        for (String[] values : switchValues) {
            ListPreference list = screen.findPreference(values[0]);
            for (int i = 1; i < values.length; i++) {
                assertTrue(values[0] + " offers " + values[i], list.findIndexOfValue(values[i]) >= 0);
            }
        }
        for (String key : new String[] {"pref_categ_search", "pref_categ_ar3dview", "pref_categ_shadow_sim"}) {
            assertTrue(key, screen.findPreference(key) instanceof PreferenceCategory);
        }
        assertEquals(AboutAppFragment.class.getName(), screen.findPreference("pref_about_this_app").getFragment());
    }

    @Test
    public void timeZoneTimeFormatMyLocationAndDarkThemeChoicesApply() throws Exception {
        // This test switches the dark theme, which recreates the activities on AppCompat's list,
        // so activities left open by earlier tests are removed first.
        forgetOpenActivities();
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "12");
        // The flag is set as after a denied permission, so the my-location toggle can be seen to
        // clear it.
        prefs.edit().putBoolean("first_loc_req_done", true).commit();   // the permission was denied
        startMain();
        SettingsActivity settings = openSettings();
        SettingsFragment screen = (SettingsFragment) shown(settings);

        ListPreference zones = screen.findPreference("pref_timezone");
        CharSequence[] ids = zones.getEntryValues();
        assertEquals(new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs())), new HashSet<>(Arrays.asList(ids)));
        // Equal sets together with equal lengths mean no ID is offered twice.
        assertEquals(TimeZone.getAvailableIDs().length, ids.length);
        long now = System.currentTimeMillis();
        // IDs must be sorted by their offset at one moment, non-decreasing, since daylight saving
        // changes offsets over the year.
        for (int i = 1; i < ids.length; i++) {
            assertTrue(ids[i - 1] + " before " + ids[i], TimeZone.getTimeZone(ids[i - 1].toString()).getOffset(now)
                    <= TimeZone.getTimeZone(ids[i].toString()).getOffset(now));
        }
        // The entry text shows the offset before the ID, while the stored value is the plain ID.
        pick(settings, "pref_timezone", "(UTC+05:30) Asia/Kolkata");
        assertEquals("Asia/Kolkata", prefs.getString("pref_timezone", null));

        CheckBoxPreference format24h = screen.findPreference("pref_time_format_24h");
        assertFalse("starts from the system's 12-hour setting", format24h.isChecked());
        // 13 * 60 + 5 = 785 minutes after midnight, shown as "01:05 PM" in 12-hour form and
        // "13:05" after the switch.
        assertEquals("01:05 PM", TimeFormatter.getInstance().formatMinutes(13 * 60 + 5));
        tap(settings, "pref_time_format_24h");
        assertEquals("13:05", TimeFormatter.getInstance().formatMinutes(13 * 60 + 5));
        assertTrue(prefs.getBoolean("pref_time_format_24h", false));

        // Turning my location off keeps the denial, and turning it on again clears it.
        tap(settings, "pref_map_show_my_location");   // off: the denial stays
        assertTrue(prefs.getBoolean("first_loc_req_done", false));
        tap(settings, "pref_map_show_my_location");   // on: the denial is forgotten
        assertFalse(prefs.getBoolean("first_loc_req_done", true));

        // The dark-theme choice takes effect at once through AppCompat's default night mode.
        pick(settings, "pref_design_dark_theme", "On");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("on", prefs.getString("pref_design_dark_theme", null));
    }

    /** Draws the sun overlay and returns the degree texts it writes. */
    private List<String> degreeTexts(View overlay) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        List<String> texts = new ArrayList<>();
        // The Robolectric canvas records drawn text; only strings ending in the degree sign are
        // kept.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            String text = shadowOf(canvas).getDrawnTextEvent(i).text;
            if (text.endsWith("°")) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Waits for the sun data the main screen computes in the background to reach the overlay. */
    private List<String> degreeTextsOnceComputed(View overlay, int count) throws InterruptedException {
        // Draws again up to 250 times, 20 ms apart, about 5 seconds, and stops once the count is
        // reached; the last draw is returned either way, so a failing assertion shows the count
        // actually drawn.
        for (int i = 0; i < 250 && degreeTexts(overlay).size() != count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return degreeTexts(overlay);
    }

    private GoogleMap map(MainActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void elevationTextAndInitialMapTypeTakeEffectOnTheMainScreen() throws Exception {
        // The map was last left where the sun stands high now (the equator at the sun's longitude).
        double hoursUtc = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        // The sun stands over longitude (12 - hoursUtc) * 15; adding 540 keeps the value positive
        // for %, and subtracting 180 brings it into -180 to 180, e.g. hoursUtc 18 gives -90 + 540
        // = 450, 450 % 360 = 90, 90 - 180 = -90.
        LatLng underSun = new LatLng(0, ((12 - hoursUtc) * 15 + 540) % 360 - 180);
        prefs.edit().putString("last_map_pos_data", new com.google.gson.Gson().toJson(
                new SavedCameraPosition(underSun, 5f, 0f, 0f))).commit();
        MainActivity activity = startMain();
        View overlay = activity.findViewById(R.id.sicvSunInfoCircle);
        // With the defaults only the azimuth text is drawn.
        assertEquals("azimuth only", 1, degreeTextsOnceComputed(overlay, 1).size());
        // Satellite with labels is on by default, so the last used satellite type shows as hybrid.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(activity).getMapType());   // last used map type, satellite with labels

        SettingsActivity settings = openSettings();
        tap(settings, "pref_sunpos_show_elevation");
        pick(settings, "pref_map_type_initial", "Terrain");
        settings.finish();
        // Returning from settings runs restart and resume, which is when the main screen picks up
        // the changed elevation setting.
        main.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("azimuth and elevation", 2, degreeTextsOnceComputed(overlay, 2).size());
        assertEquals("the map type stays until the next start", GoogleMap.MAP_TYPE_HYBRID, map(activity).getMapType());

        main.pause().stop().destroy();
        // The initial map type applies only when the main screen is created again.
        assertEquals("terrain at the next start", GoogleMap.MAP_TYPE_TERRAIN, map(startMain()).getMapType());
    }

    @Test
    public void aboutLicencesAndPrivacyPagesAndUp() {
        startMain();
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat about = (PreferenceFragmentCompat) tap(settings, "pref_about_this_app");
        assertEquals("About this app", settings.getTitle().toString());
        assertEquals("6.2.2 (100)", about.findPreference("pref_about_this_app_version").getSummary().toString());
        tap(settings, "pref_about_this_app_website");
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.sunnytrack.example", web.getDataString());
        tap(settings, "pref_contact_support");
        // The support tap starts an intent that carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + settings.getString(R.string.support_email), mail.getDataString());

        RecyclerView libraries = tap(settings, "pref_open_source_licenses").getView().findViewById(R.id.rvLibraries);
        assertEquals("Open source licenses", settings.getTitle().toString());
        // A tall exact size makes every library row lay out at once, so the child count equals the
        // number of titles.
        libraries.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        libraries.layout(0, 0, 1000, 10000);
        String[] titles = settings.getResources().getStringArray(R.array.library_titles);
        String[] licenses = settings.getResources().getStringArray(R.array.library_licenses);
        assertEquals(titles.length, libraries.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            View row = libraries.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.tvLibraryTitle)).getText().toString());
            assertEquals(licenses[i], ((TextView) row.findViewById(R.id.tvLibraryLicense)).getText().toString());
        }
        // Up first steps back within the settings pages instead of leaving the activity.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));   // Up: back to About
        ShadowLooper.idleMainLooper();
        assertTrue(shown(settings) instanceof AboutAppFragment);

        WebView webView = tap(settings, "pref_privacy_policy").getView().findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://app-privacy.example/privacy/", page.getLastLoadedUrl());
        // The client returns true for a link and opens it in another activity instead of loading
        // it in the WebView.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app-privacy.example/contact"));
        assertEquals("https://app-privacy.example/contact", shadowOf(settings).getNextStartedActivity().getDataString());
        // The page itself fails to load: the WebView reports it to its client for the main frame.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        page.getWebViewClient().onReceivedError(webView, mainFrame, null);
        // On that error the WebView leaves the page and loads a fallback page that offers to open
        // the policy elsewhere.
        assertEquals("about:blank", page.getLastLoadedUrl());
        String fallback = page.getLastLoadDataWithBaseURL().data;
        assertTrue(fallback, fallback.contains("href='https://app-privacy.example/privacy/'>Open</a>"));

        // Each Up goes back one page: privacy to About, About to the main settings, and only the
        // last one finishes the activity.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(settings) instanceof AboutAppFragment);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(settings) instanceof SettingsFragment);
        assertFalse(settings.isFinishing());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
