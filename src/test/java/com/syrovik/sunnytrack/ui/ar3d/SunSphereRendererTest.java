package com.syrovik.sunnytrack.ui.ar3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import androidx.core.content.ContextCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialPath;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialPath.PathMarker;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.ShapeProgram;
import com.syrovik.sunnytrack.util.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The sun sphere's own logic. The host has no GL: Robolectric runs the GLES calls as no-ops, so the
 * draw calls and the text painted into label textures are recorded where they leave the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SunSphereRendererTest.Gl.class, SunSphereRendererTest.Labels.class})
public class SunSphereRendererTest {
    static final List<String> draws = Collections.synchronizedList(new ArrayList<>());
    static final List<String> texts = Collections.synchronizedList(new ArrayList<>());

    /** Records each draw call: "lines 720", "loop 360", "strip 12581", "quad" (a label texture). */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            draws.add((mode == GLES20.GL_LINES ? "lines " : mode == GLES20.GL_LINE_LOOP ? "loop " : "strip ") + count);
        }

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
            draws.add("quad");
        }
    }

    /** Records the text painted into label bitmaps, with its colour: "N #ffc62828". */
    @Implements(Canvas.class)
    public static class Labels extends ShadowLegacyCanvas {
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            texts.add(text + " #" + Integer.toHexString(paint.getColor()));
        }
    }

    static SunCalcResult berlin(int month, int day, int hour, int minute) {
        return berlin(new SunCalculator(), month, day, hour, minute);
    }

    static SunCalcResult berlin(SunCalculator calculator, int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        time.set(2024, month, day, hour, minute, 0);
        return calculator.calculate(new SunCalcResult.CalcParams(52.52, 13.405, time, false));
    }

    static String describe(List<PathMarker> markers) {
        StringBuilder s = new StringBuilder();
        for (PathMarker m : markers) {
            s.append(m.minute).append(m.rise ? "rise" : "").append(m.set ? "set" : "").append(m.cursor ? "now" : "").append(' ');
        }
        return s.toString().trim();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        Locale.setDefault(Locale.US);
        // Times as the 24-hour setting shows them (the formatter is shared by the whole app).
        TimeFormatter.getInstance().setUse24Hour(true);
        draws.clear();
        texts.clear();
    }

    @Test
    public void todaysPathRunsFromSunriseToSunsetWithHourRiseSetAndNowMarkers() {
        SunCalcResult spring = berlin(Calendar.MARCH, 20, 10, 30);
        CelestialPath path = new CelestialPath(new ShapeProgram(), Color.WHITE, 1);
        List<PathMarker> markers = path.update(spring.getDayTimes(), true, 630);
        // Sunrise 06:09 and sunset 18:20 (CET) get their own markers; 06:00 and 18:00 lie within 20 minutes of them and are left out.
        assertEquals("369rise 420 480 540 600 630now 660 720 780 840 900 960 1020 1100set", describe(markers));

        // Night time: no "now" marker; markers off: none at all.
        assertEquals(describe(markers).replace(" 630now", ""), describe(path.update(spring.getDayTimes(), true, 120)));
        assertTrue(path.update(spring.getDayTimes(), false, 630).isEmpty());
    }

    /** Runs work on the view's GL thread, as GLSurfaceView runs its renderer, and waits for it. */
    static void onGlThread(GLSurfaceView view, Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<RuntimeException> failed = new AtomicReference<>();
        view.queueEvent(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                failed.set(e);
            }
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failed.get() != null) throw failed.get();
    }

    /** A sun sphere whose surface is there, with the camera's view angles and a sun result (set from the main thread). */
    private SunSphereRenderer sphereShowing(SunCalcResult data) throws InterruptedException {
        AR3DSunSphereGLOverlayView view = new AR3DSunSphereGLOverlayView(context, null);
        SunSphereRenderer renderer = view.getRenderer();
        createSurface(view, renderer);
        renderer.setSunData(data);
        // The markers' labels are painted on the GL thread.
        onGlThread(view, () -> { });
        return renderer;
    }

    private static void createSurface(AR3DSunSphereGLOverlayView view, SunSphereRenderer renderer) throws InterruptedException {
        onGlThread(view, () -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 480, 800);
            renderer.setViewAngles(48f, 62.5f);
        });
    }

    @Test
    public void surfaceCreatedAfterTwoResultsForOnePlaceShowsTheSolsticePaths() throws Exception {
        AR3DSunSphereGLOverlayView view = new AR3DSunSphereGLOverlayView(context, null);
        SunSphereRenderer renderer = view.getRenderer();
        SunCalculator calculator = new SunCalculator();
        renderer.setSunData(berlin(calculator, Calendar.MARCH, 20, 10, 30));
        renderer.setSunData(berlin(calculator, Calendar.MARCH, 20, 10, 31)); // same place: the two days are kept
        createSurface(view, renderer);
        onGlThread(view, () -> { });

        renderer.onDrawFrame(null);
        assertEquals(List.of("strip 1010", "strip 459", "strip 732"), draws.subList(3, 6));
        assertTrue(texts.toString(), texts.containsAll(List.of("21. JUN #b4ffffff", "21. DEC #b4ffffff", "04:44 #beffffff", "15:54 #beffffff")));
    }

    @Test
    public void sphereDrawsRingLabelsAndPathsAsThePreferencesSay() throws Exception {
        SunSphereRenderer renderer = sphereShowing(berlin(Calendar.MARCH, 20, 10, 30));

        String red = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.compass_north_red));
        assertEquals("N " + red, texts.get(0));
        assertEquals("10° #b4ffffff", texts.get(1));
        // North's red is not left on the shared paint: East stays white.
        assertTrue(texts.contains("E #ffffffff"));
        assertTrue(texts.containsAll(List.of("S #ffffffff", "W #ffffffff", "NE #ffffffff", "NW #ffffffff", "350° #b4ffffff")));
        assertEquals(List.of("21. JUN #b4ffffff", "21. DEC #b4ffffff"), texts.subList(40, 42));
        assertTrue(texts.contains("06:00 #ffffffff"));
        // Then the markers' labels: today's sunrise, now and sunset large; 21 June's and 21 December's rise and set small.
        assertEquals(List.of("06:09 #ffffffff", "10:30 #ffffffff", "18:20 #ffffffff", "04:44 #beffffff", "21:33 #beffffff",
                "08:16 #beffffff", "15:54 #beffffff"), texts.subList(texts.size() - 7, texts.size()));

        renderer.onDrawFrame(null);
        // Tick ring (360 ticks), horizon line, the sun's tick, then the 21 June, 21 December and today's paths, one
        // point a minute from sunrise to sunset (04:44-21:33, 08:16-15:54, 06:09-18:20).
        assertEquals(List.of("lines 720", "loop 360", "lines 2", "strip 1010", "strip 459", "strip 732"), draws.subList(0, 6));
        // 40 compass labels, 2 date labels, then the paths' markers: 21 June 18, 21 December 9, today 14.
        assertEquals(6 + 40 + 2 + 18 + 9 + 14, draws.size());

        // Around June today's path runs along 21 June's, which then has no markers and no date label.
        renderer = sphereShowing(berlin(Calendar.JUNE, 10, 10, 30));
        draws.clear();
        renderer.onDrawFrame(null);
        // 40 compass labels, 21 December's date label, 21 June 0, 21 December 9 and today 19 markers (04:44-21:28).
        assertEquals(6 + 40 + 1 + 0 + 9 + 19, draws.size());

        // No horizon and no solstice paths: only today's path and its markers are left.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_ar3d_show_horizon", false)
                .putBoolean("pref_ar3d_show_21decjun_path", false).commit();
        renderer = sphereShowing(berlin(Calendar.MARCH, 20, 10, 30));
        draws.clear();
        renderer.onDrawFrame(null);
        assertEquals("strip 732", draws.get(0));
        assertEquals(1 + 14, draws.size());
    }
}
