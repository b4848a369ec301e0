/*
 * Robolectric tests for the sun data screen, reached from a real main screen rather than started
 * alone. Each test first calls main(), which writes the saved map position, time format and zone
 * into the default preferences and builds MainActivity. The test then opens SunDataActivity from
 * the intent the main screen starts, either from the drawer or from a map long-press dialog.
 * Expected times are recomputed with SunCalculator from that intent's extras, so most checks
 * compare the screen with the calculator rather than with fixed numbers. The chart is checked by
 * drawing it into a bitmap canvas and reading what ShadowCanvas recorded. TimeFormatter is one
 * shared instance, so its format is reset after every test.
 */
package com.syrovik.sunnytrack.ui.sundata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.FedGeocoder;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SavedCameraPosition;
import com.syrovik.sunnytrack.model.SunCalcResult.CalcParams;
import com.syrovik.sunnytrack.model.SunTimes;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.base.timemenu.TimeMenuFragment;
import com.syrovik.sunnytrack.ui.main.MainActivity;
import com.syrovik.sunnytrack.util.TimeFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SunDataActivityTest {

    /** The app-wide formatter outlives a test: back to its initial 24-hour format for the tests after. */
    @After
    public void resetFormatter() {
        TimeFormatter.getInstance().setUse24Hour(true);
    }

    /** The main screen, its map last left at the place, with the chosen time format and zone (null: the device's). */
    private static MainActivity main(double lat, double lng, boolean use24h, String zone) {
        // commit() writes synchronously, so every value is stored before the activity is built
        // below; with a null zone, putString stores no zone and the device flag is true instead.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_map_pos_data", new com.google.gson.Gson().toJson(
                        new SavedCameraPosition(new LatLng(lat, lng), 8, 0, 0)))
                .putBoolean("pref_time_format_24h", use24h)
                .putBoolean("pref_timezone_from_device", zone == null)
                .putString("pref_timezone", zone).commit();
        // setup() takes the activity through create, start, resume and visible, and idling then
        // runs the work it posted to the main thread.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Popping this intent off the queue is what lets the next getNextStartedActivity call in
        // fromDrawer or the long-press test return the sun data intent.
        shadowOf(main).getNextStartedActivity(); // the location permission request, unanswered
        return main;
    }

    /** Taps "Sun data" in the drawer and opens the screen from the intent the main screen sends. */
    private static SunDataActivity fromDrawer(MainActivity main) {
        MainDrawer.tap(main, 2);
        return open(shadowOf(main).getNextStartedActivity());
    }

    private static SunDataActivity open(Intent intent) {
        // A wrong drawer index or button fails here with a readable class mismatch; building with
        // the intent is what makes its extras visible through getIntent().
        assertEquals(SunDataActivity.class.getName(), intent.getComponent().getClassName());
        SunDataActivity activity = Robolectric.buildActivity(SunDataActivity.class, intent).setup().get();
        // Lets posted work such as layout and results handed back to the main thread finish before
        // anything is asserted.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(SunDataActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A null minute count means the event does not happen that day and prints "-". Otherwise the
     * shared formatter is used, so expected strings follow whatever 12/24-hour setting the test
     * chose.
     */
    private static String time(Integer minutes) {
        return minutes == null ? "-" : TimeFormatter.getInstance().formatMinutes(minutes);
    }

    private static String span(Integer start, Integer end) {
        return time(start) + " – " + time(end);
    }

    /** The day's times as SunCalculator computes them for the screen's place, day and zone. */
    private static SunTimes expected(SunDataActivity a, Calendar day) {
        Intent in = a.getIntent();
        return new SunCalculator().calculate(new CalcParams(in.getDoubleExtra("EXTRA_SEL_LOCATION_LAT", 0),
                in.getDoubleExtra("EXTRA_SEL_LOCATION_LNG", 0), day, false)).getDayTimes();
    }

    private static Calendar day(SunDataActivity a) {
        // Building the calendar in the screen's zone, not the JVM default, makes later get(YEAR)
        // and set(...) calls mean the same day the screen shows.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(a.getIntent().getStringExtra("EXTRA_SEL_TIMEZONE")));
        c.setTimeInMillis(a.getIntent().getLongExtra("EXTRA_SEL_TIME", 0));
        return c;
    }

    /** Each printed time is SunCalculator's value for that meaning (names of SunTimes' fields mislead). */
    private static void assertTimes(SunDataActivity a, SunTimes t) {
        // Times are compared as formatted strings, so a wrong format fails just like a wrong
        // minute; a missing end of a span shows as "-" on that side.
        assertEquals(time(t.getSunrise()), text(a, R.id.chTimeSunrise));             // sunrise, -0.833 up
        assertEquals(time(t.getSunset()), text(a, R.id.chTimeSunset));               // sunset, -0.833 down
        assertEquals(span(t.getAstronomicalDawn(), t.getNauticalDawn()), text(a, R.id.tvTimeTwiMornAstro));      // -18 up .. -12 up
        assertEquals(span(t.getNauticalDawn(), t.getCivilDawn()), text(a, R.id.tvTimeTwiMornNauti));   // -12 up .. -6 up
        assertEquals(span(t.getCivilDawn(), t.getSunrise()), text(a, R.id.tvTimeTwiMornCivil)); // -6 up .. sunrise
        assertEquals(span(t.getGoldenHourMorningStart(), t.getGoldenHourMorningEnd()), text(a, R.id.tvTimeGoldenHourMorn)); // -4 .. 6 up
        assertEquals(span(t.getSunrise(), t.getSunriseEnd()), text(a, R.id.tvTimeSunriseSpan));  // -0.833 .. -0.25 up
        assertEquals(time(t.getSolarNoon()), text(a, R.id.tvTimeSolarNoon));     // highest minute
        assertEquals(span(t.getSunsetStart(), t.getSunset()), text(a, R.id.tvTimeSunsetSpan));     // -0.25 .. -0.833 down
        assertEquals(span(t.getGoldenHourEveningStart(), t.getGoldenHourEveningEnd()), text(a, R.id.tvTimeGoldenHourEve)); // 6 .. -4 down
        assertEquals(span(t.getSunset(), t.getCivilDusk()), text(a, R.id.tvTimeTwiEveCivil));    // sunset .. -6 down
        assertEquals(span(t.getCivilDusk(), t.getNauticalDusk()), text(a, R.id.tvTimeTwiEveNauti));   // -6 .. -12 down
        assertEquals(span(t.getNauticalDusk(), t.getAstronomicalDusk()), text(a, R.id.tvTimeTwiEveAstro));  // -12 .. -18 down
    }

    /** Draws the chart as the screen would and returns the drawing. */
    private static ShadowCanvas drawChart(SunDataActivity a) {
        View chart = a.findViewById(R.id.lcSunDataChart);
        // Bitmap.createBitmap rejects a zero width or height, so this assertion reports an
        // unlaid-out chart before that exception would hide the cause.
        assertTrue("chart laid out", chart.getWidth() > 0 && chart.getHeight() > 0);
        // Drawing into an off-screen bitmap canvas lets ShadowCanvas record every line and text in
        // draw order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return shadowOf(canvas);
    }

    private static List<String> texts(ShadowCanvas c) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) texts.add(c.getDrawnTextEvent(i).text);
        return texts;
    }

    /** Opens the date picker from the date in the action bar and picks a day (or "Today" when year is 0). */
    private static void pick(SunDataActivity a, int year, int month, int dayOfMonth) {
        a.findViewById(R.id.tvSelDate).performClick();
        // Clicking the date is expected to open a DatePickerDialog with a neutral "Today" button;
        // the cast fails if another dialog opens.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Today", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        if (year == 0) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            // updateDate takes a 0-based month, matching the Calendar constants the tests pass,
            // such as Calendar.DECEMBER for 11.
            dialog.updateDate(year, month, dayOfMonth);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The screen's recomputation after the pick runs on the main thread, so it is done before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = FedGeocoder.class)
    public void titleShowsThePlaceNameOnceTheAddressResolves() {
        // The paused executor holds AsyncTask background work until runAll, which is what lets the
        // title be checked while the lookup is still pending.
        PausedExecutorService geocoding = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(geocoding);
        MainActivity main = main(48.8584, 2.2945, true, "Europe/Paris");

        Address address = new Address(Locale.getDefault());
        address.setLocality("Paris");
        address.setAdminArea("Île-de-France");
        // The address list must be set before runAll, because the lookup reads it only when it
        // runs.
        FedGeocoder.found = List.of(address);
        SunDataActivity a = fromDrawer(main);
        assertEquals("Sunnytrack", a.getSupportActionBar().getTitle().toString()); // still resolving
        // runAll does the background lookup; idling the main looper then delivers its result to
        // the action bar.
        geocoding.runAll();
        ShadowLooper.idleMainLooper();
        // Locality wins over the admin area also present, matching getPlaceName's order in
        // LocationUtilsTest.
        assertEquals("Paris", a.getSupportActionBar().getTitle().toString());

        // No address found: the plain title stays.
        FedGeocoder.found = new ArrayList<>();
        // The same main screen is reused, so each tap starts a fresh screen and its own lookup
        // with the newly set list.
        SunDataActivity none = fromDrawer(main);
        geocoding.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("Sunnytrack", none.getSupportActionBar().getTitle().toString());

        // An address with no locality, no admin areas and no lines: the plain title stays too.
        FedGeocoder.found = List.of(new Address(Locale.getDefault()));
        SunDataActivity nameless = fromDrawer(main);
        geocoding.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("Sunnytrack", nameless.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void timesOfTheLongPressedPlaceInTheChosenFormatAndZone() {
        MainActivity main = main(51.5053, -0.0755, false, "Asia/Tokyo");
        View map = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long down = SystemClock.uptimeMillis();
        float x = map.getWidth() / 3f, y = map.getHeight() / 3f;
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper clock by one second lets the long-press callback fire before
        // ACTION_UP is sent with the later uptime.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The dialog that opens on the long press shows the pressed place's coordinates; the test
        // keeps them to compare with the intent.
        String shownLatLng = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvLocationLatLng)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.chOpenInDataView).performClick();
        SunDataActivity a = open(shadowOf(main).getNextStartedActivity());

        Intent in = a.getIntent();
        // The extras are formatted with four decimals and a dot, like LocationUtils.formatLatLng,
        // so both sides round the same way.
        assertEquals(shownLatLng, String.format(Locale.ENGLISH, "%.4f, %.4f",
                in.getDoubleExtra("EXTRA_SEL_LOCATION_LAT", 0), in.getDoubleExtra("EXTRA_SEL_LOCATION_LNG", 0)));
        assertEquals("Asia/Tokyo", in.getStringExtra("EXTRA_SEL_TIMEZONE"));
        // The intent carries the time menu's current instant, not a fresh clock reading.
        assertEquals(((TimeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment))
                .getSyncedCalendar().getTimeInMillis(), in.getLongExtra("EXTRA_SEL_TIME", 0));
        SunTimes t = expected(a, day(a));
        // use24h was false, so the screen uses the 12-hour form with AM/PM.
        assertTrue(text(a, R.id.chTimeSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        assertTimes(a, t);
        // In Tokyo time, London's sunset can fall after local midnight. With sunrise 1380 (23:00)
        // and sunset 300, the difference is -1080, and adding 1440 gives 360, shown as "6 h 0
        // min".
        int length = t.getSunset() - t.getSunrise();
        if (length < 0) length += 1440;
        assertEquals((length / 60) + " h " + (length % 60) + " min", text(a, R.id.chTimeDaylength));
    }

    @Test
    public void chartDrawsTheDaysElevationsFromSunriseToSunset() {
        SunDataActivity a = fromDrawer(main(51.5053, -0.0755, true, "Europe/London"));
        SunTimes t = expected(a, day(a));
        ShadowCanvas c = drawChart(a);
        int rise = t.getSunrise(), set = t.getSunset(), noon = t.getSolarNoon();
        // The chart draws one line per minute from sunrise to sunset, so sunrise 300 and sunset
        // 1200 give 900 lines.
        assertEquals(set - rise, c.getLinePaintHistoryCount());
        int top = 0;
        // Screen y grows downward, so the line with the smallest startY is the highest point; line
        // i starts at minute rise + i.
        for (int i = 1; i < c.getLinePaintHistoryCount(); i++)
            if (c.getDrawnLine(i).startY < c.getDrawnLine(top).startY) top = i;
        // A two-minute tolerance allows for the rounding between the drawn curve and the
        // calculator's noon minute.
        assertEquals(noon - rise, top, 2); // the line's highest point is at solar noon
        List<String> texts = texts(c);
        assertTrue(texts.toString(), texts.contains(time(rise)) && texts.contains(time(set)) && texts.contains("Sun elevation"));
    }

    @Test
    public void datePickerWithTodayRecomputesEverything() {
        SunDataActivity a = fromDrawer(main(51.5053, -0.0755, true, null));
        int year = day(a).get(Calendar.YEAR);
        pick(a, year, Calendar.DECEMBER, 21);
        assertEquals("21. Dec", text(a, R.id.tvSelDate));
        // This copies the screen's calendar, so only the date changes; the time of day and the
        // zone stay the same.
        Calendar dec21 = day(a);
        dec21.set(year, Calendar.DECEMBER, 21);
        SunTimes t = expected(a, dec21);
        assertTimes(a, t);
        assertEquals("7 h 49 min", text(a, R.id.chTimeDaylength)); // almanac: London, 21 December
        // The chart is redrawn for the picked day, so its line count follows that day's sunrise
        // and sunset.
        assertEquals(t.getSunset() - t.getSunrise(), drawChart(a).getLinePaintHistoryCount());

        pick(a, 0, 0, 0); // Today
        // With a null zone the screen uses the device zone, so Calendar.getInstance() gives the
        // same day; the label format "dd. MMM" gives, for example, "21. Dec".
        Calendar today = Calendar.getInstance();
        assertEquals(new java.text.SimpleDateFormat("dd. MMM", Locale.getDefault()).format(today.getTime()), text(a, R.id.tvSelDate));
        assertTimes(a, expected(a, today));
    }

    @Test
    public void polarDayAndPolarNightShowDashes() {
        SunDataActivity a = fromDrawer(main(69.6492, 18.9553, true, "Europe/Oslo")); // Tromsø
        int year = day(a).get(Calendar.YEAR);
        Calendar jun21 = day(a), dec21 = day(a);
        jun21.set(year, Calendar.JUNE, 21);
        dec21.set(year, Calendar.DECEMBER, 21);

        pick(a, year, Calendar.JUNE, 21);
        assertTimes(a, expected(a, jun21));
        // At midsummer this far north the sun never crosses the horizon, so both ends of the
        // sunrise span are null.
        assertEquals("- – -", text(a, R.id.tvTimeSunriseSpan));
        assertEquals("24 h 0 min", text(a, R.id.chTimeDaylength));
        // The count is 1439, one fewer than the 1440 minutes of a day.
        assertEquals(1439, drawChart(a).getLinePaintHistoryCount()); // the whole day above the horizon

        pick(a, year, Calendar.DECEMBER, 21);
        assertTimes(a, expected(a, dec21));
        // At midwinter there is no solar noon above the horizon, so it prints "-", the day length
        // is zero and nothing is drawn.
        assertEquals("-", text(a, R.id.tvTimeSolarNoon));
        assertEquals("0 h 0 min", text(a, R.id.chTimeDaylength));
        assertEquals(0, drawChart(a).getLinePaintHistoryCount());
    }

    @Test
    public void dateInTheActionBarIsThatOfTheScreensZone() {
        TimeZone device = TimeZone.getDefault();
        // Setting the JVM zone different from the screen's zone is what would expose a date
        // formatted in the default zone; the finally block restores the old zone for the tests
        // that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            MainActivity main = main(47.6062, -122.3321, true, "America/Los_Angeles"); // Seattle
            TimeMenuFragment menu = (TimeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
            // 10 Oct, 08:30 PM in Los Angeles: already 11 Oct in Berlin.
            menu.getSyncedCalendar().setTimeInMillis(java.time.Instant.parse("2024-10-11T03:30:00Z").toEpochMilli());
            menu.notifyTimeChanged();
            assertEquals("10. Oct", text(fromDrawer(main), R.id.tvSelDate));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void upClosesTheScreen() {
        SunDataActivity a = fromDrawer(main(51.5053, -0.0755, true, "Europe/London"));
        ArrayList<View> up = new ArrayList<>();
        // The toolbar's up button is found by its content description; exactly one match guards
        // against clicking the wrong view.
        a.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, up.size());
        up.get(0).performClick();
        assertTrue(a.isFinishing());
    }
}
