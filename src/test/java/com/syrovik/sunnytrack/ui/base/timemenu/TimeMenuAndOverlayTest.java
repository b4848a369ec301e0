package com.syrovik.sunnytrack.ui.base.timemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The time menu and the sun overlay on the main screen, fed by the background sun calculation. */
@RunWith(RobolectricTestRunner.class)
public class TimeMenuAndOverlayTest {
    private final TimeZone deviceZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SunCalcResult seen;

    @Before
    public void deviceInUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** Starts the main screen with the given settings (key, value pairs) and waits for its first sun result. */
    private void start(Object... settings) {
        putSettings(settings);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        awaitResult();
    }

    private static void putSettings(Object... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        editor.commit();
    }

    private TimeMenuFragment menu() {
        return (TimeMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frTimeFragment);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Idles the main looper until the time menu holds a new result computed for the selected minute. */
    private SunCalcResult awaitResult() {
        Calendar selected = menu().getCalendar();
        TimeSliderView slider = view(R.id.tsvTimeSlider);
        for (int i = 0; i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            SunCalcResult result = slider.sunData;
            SunCalcResult.CalcParams p = result == null ? null : result.getParams();
            if (result != seen && p.year == selected.get(Calendar.YEAR) && p.month == selected.get(Calendar.MONTH)
                    && p.day == selected.get(Calendar.DAY_OF_MONTH) && p.hour == selected.get(Calendar.HOUR_OF_DAY)
                    && p.minute == selected.get(Calendar.MINUTE)) {
                return seen = result;
            }
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("no sun result for " + selected.getTime());
        return null;
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** A finger on the middle of the view, moved by the given x offsets, step ms apart (down, moves, up). */
    private void touch(View v, long stepMs, float... dx) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dx.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dx.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * stepMs, action, x + dx[i], y, 0);
            main.dispatchTouchEvent(event);
            event.recycle();
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
        }
    }

    /** A tap on a slider; the tap is confirmed once the double-tap time has passed. */
    private Dialog tap(View slider) {
        touch(slider, 10, 0, 0);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) tap(view(R.id.tsvTimeSlider));
        dialog.updateTime(hour, minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens the date card, picks the date in the date dialog and goes back to the time card. */
    private void pickDate(int year, int month, int day) {
        touch(view(R.id.rlBtmDateSliderParent), 10, 0, 0);
        DatePickerDialog dialog = (DatePickerDialog) tap(view(R.id.tsvDateSlider));
        dialog.updateDate(year, month, day);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        touch(view(R.id.rlBtmTimeSliderParent), 10, 0, 0);
    }

    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static long minutes(Calendar c) {
        return TimeUnit.MILLISECONDS.toMinutes(c.getTimeInMillis());
    }

    @Test
    public void timeSliderFlingAndDialogChangeTheTimeAndTheSunIsRecomputedForTheCameraTarget() {
        start("pref_time_format_24h", false);
        Calendar selected = menu().getCalendar();
        TimeSliderView slider = view(R.id.tsvTimeSlider);
        long before = minutes(selected);

        // Dragging the band 60 px to the left moves the time forward; the band holds 1440 minutes in 960 px.
        touch(slider, 20, 0, -10, -20, -30, -40, -50, -60, -60);
        long dragged = minutes(selected) - before;
        assertTrue("dragged by " + dragged, Math.abs(dragged - 90) <= 1);
        assertEquals(new java.text.SimpleDateFormat("hh:mm a").format(selected.getTime()), text(R.id.tvTimeExpanded));
        SunCalcResult result = awaitResult();
        LatLng target = map().getCameraPosition().target;
        assertEquals(target.latitude, result.getParams().latitude, 1e-9);
        assertEquals(target.longitude, result.getParams().longitude, 1e-9);

        // A fast flick keeps the time moving after the finger is lifted, frame by frame.
        touch(slider, 10, 0, -10, -20, -30, -30);
        long flicked = minutes(selected);
        for (int frame = 0; frame < 20; frame++) {
            draw(slider);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("the fling went on", minutes(selected) - flicked > 30);
        awaitResult();

        // A tap opens the time dialog, in 12-hour form as the settings say.
        TimePickerDialog dialog = (TimePickerDialog) tap(slider);
        assertFalse(shadowOf(dialog).getIs24HourView());
        dialog.updateTime(6, 30);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("06:30 AM", text(R.id.tvTimeExpanded));
        assertEquals("06:30 AM", text(R.id.tvTimeCollapsed));
        result = awaitResult();
        assertEquals(6, result.getParams().hour);
        assertEquals(30, result.getParams().minute);

        // "Now" brings back the present.
        press(tap(slider), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Math.abs(selected.getTimeInMillis() - System.currentTimeMillis()) < 60_000);
        awaitResult();
    }

    /** The colour the band shows at day d of the year (or minute d of the day) on the slider. */
    private static int colorAt(AbstractSliderView slider, ShadowCanvas canvas, int current, int d) {
        float x = slider.centerX + slider.pixelsPerValue * (d - current);
        int color = 0;
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
            if (rect.left <= x && x < rect.right) color = rect.paint.getColor();
        }
        return color;
    }

    /** Sun, twilight or night colour for the sun's elevation in London at the given local time. */
    private int expectedColor(SunCalcResult.CalcParams at, int dayOfYear) {
        Calendar day = Calendar.getInstance(at.timeZone);
        day.set(at.year, Calendar.JANUARY, 1, at.hour, at.minute, 0);
        day.set(Calendar.DAY_OF_YEAR, dayOfYear);
        double elevation = new SunCalculator().calculate(
                new SunCalcResult.CalcParams(at.latitude, at.longitude, day, false)).getSunPosition().getElevation();
        return ContextCompat.getColor(main, elevation >= -0.833 ? R.color.sun : elevation >= -6 ? R.color.twilight : R.color.night);
    }

    @Test
    public void dateSliderAndDialogChangeTheDayAndTheSliderMarksTheYearsSunEvents() {
        start("pref_timezone_from_device", false, "pref_timezone", "Europe/London", "pref_time_format_24h", true);
        pickDate(2024, Calendar.MARCH, 20);
        // The time is changed on the time card, then the date card is opened: its band must show the
        // events for the time now selected.
        pickTime(6, 0);
        touch(view(R.id.rlBtmDateSliderParent), 10, 0, 0);
        SunCalcResult result = awaitResult();
        // A pass that started before the card opened may still deliver a result without the events.
        while (!result.getParams().needsYearEvents) result = awaitResult();
        assertEquals("20. Mar", text(R.id.tvDateExpanded));
        assertEquals("06:00", text(R.id.tvTimeCollapsed));

        // London at six: night in February, dawn, sun; after the clocks go forward night, dawn, sun.
        DateSliderView slider = view(R.id.tsvDateSlider);
        ShadowCanvas band = draw(slider);
        for (int day : new int[] {40, 75, 86, 91, 100, 120}) {
            assertEquals("day " + day, Integer.toHexString(expectedColor(result.getParams(), day)),
                    Integer.toHexString(colorAt(slider, band, 80, day)));
        }

        // Dragging the band 40 px to the left moves 15 days on (366 days in 960 px); the time stays.
        touch(slider, 20, 0, -10, -20, -30, -40, -40);
        assertEquals("04. Apr", text(R.id.tvDateExpanded));
        assertEquals("06:00", text(R.id.tvTimeCollapsed));
        awaitResult();

        // "Today" in the date dialog gives today's date in the selected zone.
        press(tap(slider), DialogInterface.BUTTON_NEUTRAL);
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
        Calendar selected = menu().getCalendar();
        assertEquals(today.get(Calendar.YEAR), selected.get(Calendar.YEAR));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), selected.get(Calendar.DAY_OF_YEAR));
        assertEquals(6, selected.get(Calendar.HOUR_OF_DAY));
        awaitResult();
    }

    @Test
    public void timeZoneLineShowsTheSelectedZoneAsTheSettingsSay() {
        start();
        View offset = view(R.id.tvTimezone);
        assertEquals("device zone, shown when different", View.GONE, offset.getVisibility());

        putSettings("pref_timezone_from_device", false, "pref_timezone", "Europe/London");
        controller.pause().resume();
        pickDate(2024, Calendar.JULY, 1);
        assertEquals(View.VISIBLE, offset.getVisibility());
        assertEquals("UTC+01:00", text(R.id.tvTimezone));
        assertEquals("Europe/London", text(R.id.tvTimezoneID));
        pickDate(2024, Calendar.JANUARY, 1);
        assertEquals("UTC+00:00", text(R.id.tvTimezone));
        awaitResult();
        assertEquals(TimeZone.getTimeZone("Europe/London"), seen.getParams().timeZone);

        putSettings("pref_timezone_from_device", true, "pref_timezone_show_selected", "always");
        controller.pause().resume();
        assertEquals(View.VISIBLE, offset.getVisibility());
        assertEquals("UTC", text(R.id.tvTimezoneID));
    }

    /** An open card fills the row and shows its slider and the large text; a closed one only the small text. */
    private void assertExpanded(boolean time, boolean date) {
        int[][] cards = {{R.id.cvToolbarBottomCardContainerTime, R.id.tsvTimeSlider, R.id.tvTimeExpanded, R.id.tvTimeCollapsed},
                {R.id.cvToolbarBottomCardContainerDate, R.id.tsvDateSlider, R.id.tvDateExpanded, R.id.tvDateCollapsed}};
        boolean[] open = {time, date};
        for (int i = 0; i < 2; i++) {
            assertEquals(open[i] ? 1f : 0f, ((LinearLayout.LayoutParams) view(cards[i][0]).getLayoutParams()).weight, 0);
            assertEquals(open[i] ? View.VISIBLE : View.GONE, view(cards[i][1]).getVisibility());
            assertEquals(open[i] ? View.VISIBLE : View.GONE, view(cards[i][2]).getVisibility());
            assertEquals(open[i] ? View.GONE : View.VISIBLE, view(cards[i][3]).getVisibility());
        }
    }

    @Test
    public void tappingTheCollapsedCardSwapsTheCards() {
        start();
        assertExpanded(true, false);
        assertFalse("no year's events are needed", seen.getParams().needsYearEvents);

        touch(view(R.id.rlBtmDateSliderParent), 10, 0, 0);
        assertExpanded(false, true);
        assertTrue("the date band needs the year's events", awaitResult().getParams().needsYearEvents);

        touch(view(R.id.rlBtmTimeSliderParent), 10, 0, 0);
        assertExpanded(true, false);
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void wideLandscapeScreenShowsBothSlidersEachOnItsOwnCard() {
        start();
        assertExpanded(true, true);
        assertTrue(seen.getParams().needsYearEvents);
        Calendar selected = menu().getCalendar();
        int day = selected.get(Calendar.DAY_OF_YEAR);
        long minute = minutes(selected);
        touch(view(R.id.tsvDateSlider), 20, 0, -10, -20, -30, -40, -40);
        assertEquals(minute, minutes(selected) - 15 * 24 * 60, 60);
        assertTrue(selected.get(Calendar.DAY_OF_YEAR) != day);
        minute = minutes(selected);
        touch(view(R.id.tsvTimeSlider), 20, 0, -10, -20, -30, -30);
        assertEquals(45, minutes(selected) - minute, 1);
    }

    @Test
    @Config(qualifiers = "w700dp-h400dp-land")
    public void landscapeBelowTheThresholdKeepsOneCardOpen() {
        start();
        assertExpanded(true, false);
    }

    @Test
    public void mainScreenIgnoresResultsOnceFinishingOrDestroyed() {
        start();
        SunCalcResult shown = seen;
        SunCalcResult late = new SunCalculator().calculate(
                new SunCalcResult.CalcParams(0, 0, 2024, 5, 21, 12, 0, TimeZone.getDefault(), true));
        TimeSliderView slider = view(R.id.tsvTimeSlider);

        main.finish();
        main.deliverResult(late);
        assertTrue(slider.sunData == shown);

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        TimeSliderView secondSlider = second.get().findViewById(R.id.tsvTimeSlider);
        second.pause().stop().destroy();
        SunCalcResult before = secondSlider.sunData;
        second.get().deliverResult(late);
        assertTrue(secondSlider.sunData == before);
    }

    /** Azimuth and elevation that an overlay point stands for, given the map's bearing. */
    private static double[] sky(View overlay, float x, float y, float bearing) {
        double dx = x - overlay.getWidth() / 2.0, dy = y - overlay.getHeight() / 2.0;
        int radius = (int) (Math.min(overlay.getWidth(), overlay.getHeight()) * 0.4);
        return new double[] {(Math.toDegrees(Math.atan2(dy, dx)) + 90 + bearing + 720) % 360,
                90 - Math.hypot(dx, dy) * 90.833 / radius};
    }

    /** The end of the one line drawn from the centre in the given colour, as azimuth and elevation. */
    private double[] ray(View overlay, ShadowCanvas canvas, int colorRes, float bearing) {
        double[] found = null;
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
            if (line.paint.getColor() == ContextCompat.getColor(main, colorRes) && line.startX == overlay.getWidth() / 2f) {
                assertTrue("one line only", found == null);
                found = sky(overlay, line.stopX, line.stopY, bearing);
            }
        }
        return found;
    }

    private static void assertSky(Coordinate expected, double[] drawn) {
        assertEquals("azimuth", expected.getAzimuth(), drawn[0], 0.05);
        assertEquals("elevation", expected.getElevation(), drawn[1], 0.05);
    }

    /** The highest elevation on a drawn sun path. */
    private static double highest(View overlay, Path path) {
        double max = -90;
        for (ShadowPath.Point p : ((ShadowPath) Shadow.extract(path)).getPoints()) {
            max = Math.max(max, sky(overlay, p.getX(), p.getY(), 0)[1]);
        }
        return max;
    }

    private static java.util.Set<String> texts(ShadowCanvas canvas) {
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void overlayDrawsTheSunPathsDirectionsAndPositionOfTheResult() {
        start("pref_sunpos_show_azimuth", false, "pref_sunpos_show_elevation", true);
        pickDate(2024, Calendar.MARCH, 20);
        pickTime(12, 0);
        SunCalcResult result = awaitResult();
        View overlay = view(R.id.sicvSunInfoCircle);
        ShadowCanvas canvas = draw(overlay);

        // Sunrise and sunset lines point where the day's samples first and last reach -0.833 degrees.
        List<Coordinate> day = result.getDayTimes().getPoints();
        int rise = 0, set = day.size() - 1;
        while (day.get(rise).getElevation() < -0.833f) rise++;
        while (day.get(set).getElevation() < -0.833f) set--;
        assertSky(day.get(rise), ray(overlay, canvas, R.color.sunrise, 0));
        assertSky(day.get(set), ray(overlay, canvas, R.color.sunset, 0));
        assertEquals(90, ray(overlay, canvas, R.color.sunrise, 0)[0], 2);

        // The sun at noon of the equinox in London: south, about 38 degrees up, with its elevation label.
        double[] sun = ray(overlay, canvas, R.color.sun, 0);
        assertSky(day.get(12 * 60), sun);
        assertEquals(180, sun[0], 2.5);
        assertEquals(38.4, sun[1], 0.5);
        assertTrue(texts(canvas).contains((int) sun[1] + "°"));
        assertFalse(texts(canvas).contains((int) sun[0] + "°"));

        // Paths in drawing order: 21 June (about 62 degrees high at noon), 21 December (15), the day.
        assertEquals(3, canvas.getPathPaintHistoryCount());
        assertEquals(61.9, highest(overlay, canvas.getDrawnPath(0)), 0.5);
        assertEquals(15.1, highest(overlay, canvas.getDrawnPath(1)), 0.5);
        assertEquals(38.5, highest(overlay, canvas.getDrawnPath(2)), 0.5);

        // North on top; then the map turns so that east is up and tilts: north goes to the left.
        assertNorthAt(overlay, canvas, 0);
        GoogleMap map = map();
        CameraPosition camera = map.getCameraPosition();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, 30, 90)));
        awaitResult();
        canvas = draw(overlay);
        assertNorthAt(overlay, canvas, 270);
        assertSky(day.get(12 * 60), ray(overlay, canvas, R.color.sun, 90));
        assertEquals("squeezed by the tilt", 1 - 30 / 90f, (float) ReflectionHelpers.getField(canvas, "scaleY"), 1e-4);

        // Taken off the screen and put back at the same size, it still draws the sun, with a live
        // bitmap (a device's canvas throws on a recycled one; this one doesn't check).
        ViewGroup parent = (ViewGroup) overlay.getParent();
        int index = parent.indexOfChild(overlay);
        parent.removeView(overlay);
        parent.addView(overlay, index);
        assertSky(day.get(12 * 60), ray(overlay, draw(overlay), R.color.sun, 90));
        assertFalse(((Bitmap) ReflectionHelpers.getField(overlay, "sunBitmap")).isRecycled());

        // After sunset: no sun line, no label.
        pickTime(21, 0);
        awaitResult();
        canvas = draw(overlay);
        assertNull(ray(overlay, canvas, R.color.sun, 90));
        assertEquals(12, canvas.getTextHistoryCount());
    }

    private static void assertNorthAt(View overlay, ShadowCanvas canvas, double screenAngle) {
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            if (text.text.equals("N")) {
                assertEquals(screenAngle, sky(overlay, text.x, text.y, 0)[0], 10);
                return;
            }
        }
        fail("no north label");
    }
}
