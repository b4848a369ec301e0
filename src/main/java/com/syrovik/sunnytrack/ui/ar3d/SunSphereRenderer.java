/*
 * Draws the sun-sphere overlay. onSurfaceCreated builds every shape and text overlay in one shared
 * GlScene, creating the horizon and solstice-path parts only when their preferences allow;
 * onSurfaceChanged sets the viewport and projection; onDrawFrame turns the latest azimuth, pitch
 * and roll into a view matrix and draws everything in a fixed order. The activity supplies view
 * angles, orientation and sun data. setSunData redraws each path only when a flag says it changed,
 * and pathsFresh forces a full update after the GL objects are rebuilt. Grid visibility is stored
 * in shared preferences.
 */
package com.syrovik.sunnytrack.ui.ar3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialLine;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialPath;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.EquatorLine;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.GlScene;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.GridLines;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.TickRing;
import com.syrovik.sunnytrack.ui.ar3d.sunlabel.CompassTexture;
import com.syrovik.sunnytrack.ui.ar3d.sunlabel.SunLabelRenderer;
import com.syrovik.sunnytrack.ui.ar3d.sunlabel.SunPathTexture;
import com.syrovik.sunnytrack.ui.ar3d.sunlabel.SunTimeTexture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SunSphereRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = SunSphereRenderer.class.getSimpleName();

    private final Context context;
    private final AR3DSunSphereGLOverlayView sphereView;
    private final SharedPreferences prefs;

    /**
     * Shared by all shapes and prepared once per frame before any shape draws.
     */
    private GlScene scene;

    private GridLines gridRenderer;
    private EquatorLine horizonLineRenderer;
    private TickRing horizonRenderer;
    /**
     * Exists only when the horizon preference is on, like horizonRenderer and horizonLineRenderer.
     */
    private CelestialLine sunTickRenderer;
    // Solstice sun paths, initialized only if enabled
    private CelestialPath sunPathJunRenderer, sunPathDecRenderer;
    // Sun path of the selected day
    private CelestialPath sunPathLineRenderer;

    private SunLabelRenderer labelRenderer;
    private CompassTexture horizonLabelOverlay;
    private SunTimeTexture sunPathLabelOverlay;
    private SunPathTexture sunPathTextOverlay;

    /**
     * Projection times view; the model matrix is the identity, so this alone maps sphere points to
     * the screen.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    /**
     * Zero until setViewAngles runs, which keeps onDrawFrame from drawing.
     */
    private float horizontalViewAngle;
    private float verticalViewAngle;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * Degrees, since onDrawFrame converts each element with Math.toRadians before use.
     */
    private float[] orientation = new float[3];
    private SunCalcResult sunData;
    /**
     * Marker choices from the previous setSunData call; a change forces that solstice path to
     * rebuild.
     */
    private boolean lastJunMarkers = false;
    private boolean lastDecMarkers = false;
    // The paths and their labels were made anew and hold no day yet
    private boolean pathsFresh = false;
    private boolean showGrid;

    SunSphereRenderer(Context context, AR3DSunSphereGLOverlayView sphereView) {
        this.context = context;
        this.sphereView = sphereView;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showGrid = prefs.getBoolean("pref_ar3d_show_3d_grid", false);
    }

    private void updateProjection() {
        // Before onSurfaceChanged both sizes are 0 and the ratio is NaN; onSurfaceChanged
        // recomputes the matrix once real sizes are known. The far plane of 2 keeps geometry near
        // the unit sphere inside the view volume.
        float ratio = (float) viewportWidth / viewportHeight;
        Matrix.perspectiveM(projectionMatrix, 0,
                // vertical view angle
                verticalViewAngle,
                ratio, /* Accept near objects */ 0.01f,
                2f);
    }

    boolean isGridShown() {
        return showGrid;
    }

    /**
     * Sets the camera's horizontal and vertical view angles.
     */
    public void setViewAngles(float horizontal, float vertical) {
        horizontalViewAngle = horizontal;
        verticalViewAngle = vertical;
        updateProjection();

        // Rescales the tick ring and the sun tick only when they exist, that is, when the horizon
        // is enabled and the surface has been created.
        if (horizonRenderer != null && sunTickRenderer != null) {
            horizonRenderer.setScale(verticalViewAngle);
            sunTickRenderer.setScale(verticalViewAngle);
        }
    }

    /**
     * @param orientation element 0: azimuth, 1: pitch, 2: roll
     */
    public void setOrientation(float orientation[]) {
        // Keeps the caller's array rather than a copy, so later writes into it show up on the next
        // frame.
        this.orientation = orientation;
    }

    /**
     * @param data sun times for given date
     */
    public void setSunData(final SunCalcResult data) {
        // A null result is stored but changes nothing drawn.
        this.sunData = data;
        if (data != null) {
            if (sunTickRenderer != null) {
                sunTickRenderer.setBody(data.getSunPosition());
            }

            int month = data.getParams().month;

            // Calendar months run from 0, so with MAY = 4 and JULY = 6, June markers show outside
            // May to July; with JANUARY = 0 and NOVEMBER = 10, December markers show from February
            // to October. For example month 5 (June) hides the June markers and keeps the December
            // ones, and month 2 (March) shows both.
            boolean showJunMarkers = month < Calendar.MAY || month > Calendar.JULY;
            boolean showDecMarkers = month < Calendar.NOVEMBER && month > Calendar.JANUARY;

            // A solstice path is rebuilt when the GL objects are new, when the solstice data
            // changed, or when its marker choice flipped; otherwise its existing markers are
            // reused.
            boolean junUpdated = pathsFresh || data.isJunDecUpdated() || showJunMarkers != lastJunMarkers;
            boolean decUpdated = pathsFresh || data.isJunDecUpdated() || showDecMarkers != lastDecMarkers;
            final boolean dayUpdated = pathsFresh || data.isDayUpdated();
            // pathsFresh applies to exactly one call after onSurfaceCreated.
            pathsFresh = false;

            lastJunMarkers = showJunMarkers;
            lastDecMarkers = showDecMarkers;

            List junPoints = sunPathJunRenderer != null ?
                    (junUpdated ?
                            sunPathJunRenderer.update(data.getJune21Times(), showJunMarkers, -1) :
                            sunPathJunRenderer.getMarkers()) :
                    null;

            List decPoints = sunPathDecRenderer != null ?
                    (decUpdated ?
                            sunPathDecRenderer.update(data.getDecember21Times(), showDecMarkers, -1) :
                            sunPathDecRenderer.getMarkers()) :
                    null;
            // The day path is updated on every call and gets the selected minute of the day, for
            // example 14:30 gives 14 * 60 + 30 = 870; the solstice paths get -1 in that place.
            List tracedPoints = sunPathLineRenderer != null ?
                    sunPathLineRenderer.update(data.getDayTimes(), true,
                            data.getParams().hour * 60 + data.getParams().minute) :
                    null;

            if (sunPathLabelOverlay != null && (junUpdated || decUpdated)) {
                sunPathLabelOverlay.setTimes(showJunMarkers ? data.getJune21Times() : null, showDecMarkers ? data.getDecember21Times() : null);
            }
            if (sunPathTextOverlay != null) {

                // The marker lists are copied into new lists before being handed to the GL thread,
                // so that thread works on its own copies.
                final List primary = tracedPoints == null ? null : new ArrayList<>(tracedPoints);
                final List secondary = junPoints == null ? null : new ArrayList<>(junPoints);
                final List tertiary = decPoints == null ? null : new ArrayList<>(decPoints);

                // setMarkers runs on the GL thread through queueEvent, with the change flags
                // captured at this call.
                sphereView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        sunPathTextOverlay.setMarkers(primary, secondary, tertiary, dayUpdated,
                                junUpdated, decUpdated);
                    }
                });
            }
        }
    }

    void toggleGrid() {
        showGrid = !showGrid;
        // The new state is saved at once, so the constructor reads it back the next time a
        // renderer is built.
        prefs.edit().putBoolean("pref_ar3d_show_3d_grid", showGrid).apply();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear color has zero alpha, so clearing leaves the surface see-through and the
        // camera shows where nothing is drawn.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Nothing to draw until the camera view angles are known
        if (verticalViewAngle <= 0 && horizontalViewAngle <= 0) {
            return;
        }

        // Set the camera position (View matrix)
        float dirX = (float) Math.cos(Math.toRadians(orientation[0] + 90)) * (float) Math.cos(Math.toRadians(orientation[1]));
        float dirY = (float) Math.sin(Math.toRadians(orientation[1]));
        float dirZ = (float) Math.cos(Math.toRadians(orientation[1])) * (float) Math.sin(Math.toRadians(orientation[0] + 90));

        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0, dirX, dirY, dirZ, 0, 1.0f, 0.0f);
        // Roll is applied as a rotation about the reversed view direction, after the look-at with
        // +Y as up.
        Matrix.rotateM(viewMatrix, 0, orientation[2], -dirX, -dirY, -dirZ);

        // Calculate the projection and view transformation
        // Object matrix M = I... so:
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        scene.prepare();

        // The grid object always exists after onSurfaceCreated; only its drawing is switched.
        if (showGrid) {
            gridRenderer.draw(mvpMatrix);
        }
        // The horizon group draws only when all three parts exist, which depends on the horizon
        // preference.
        if (horizonRenderer != null && horizonLineRenderer != null && sunTickRenderer != null) {
            horizonRenderer.draw(mvpMatrix);
            horizonLineRenderer.draw(mvpMatrix);
            sunTickRenderer.draw(mvpMatrix);
        }

        if (sunPathJunRenderer != null && sunPathDecRenderer != null) {
            sunPathJunRenderer.draw(mvpMatrix);
            sunPathDecRenderer.draw(mvpMatrix);
        }

        // The day path, the label renderer and the path text overlay are created whatever the
        // preferences, so they are used without null checks.
        sunPathLineRenderer.draw(mvpMatrix);

        // Labels draw after all shapes; no depth test is enabled here, so later draws cover
        // earlier ones.
        labelRenderer.prepare();
        labelRenderer.draw(mvpMatrix);

        if (horizonLabelOverlay != null) {
            horizonLabelOverlay.draw();
        }
        if (sunPathLabelOverlay != null) {
            sunPathLabelOverlay.draw();
        }
        sunPathTextOverlay.draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");
        // Stores the size, recomputes the projection and resizes every label overlay that exists.
        GLES20.glViewport(0, 0, width, height);
        viewportWidth = width;
        viewportHeight = height;
        updateProjection();

        labelRenderer.setViewportSize(width, height);
        if (horizonLabelOverlay != null) {
            horizonLabelOverlay.updateVertices(width, height);
        }
        if (sunPathLabelOverlay != null) {
            sunPathLabelOverlay.updateVertices(width, height);
        }
        sunPathTextOverlay.updateVertices(width, height);
    }

    /**
     * Runs whenever a new GL surface is created, rebuilding every shape and overlay; preferences
     * are read here, so path and horizon settings apply only when the surface is recreated.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so the translucent colors below mix with the camera image.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        boolean enableJuneDecPaths = prefs.getBoolean("pref_ar3d_show_21decjun_path", true);
        boolean enableHorizon = prefs.getBoolean("pref_ar3d_show_horizon", true);

        Resources res = context.getResources();
        scene = new GlScene();
        gridRenderer = new GridLines(scene, Color.argb(30, 255, 255, 255),
                res.getDimensionPixelSize(R.dimen.ar3d_grid_thin_line_width));

        if (enableHorizon) {
            // The tick ring and sun tick get the current vertical angle, which may still be 0;
            // setViewAngles rescales them later.
            horizonRenderer = new TickRing(scene, Color.argb(60, 255, 255, 255),
                    res.getDimensionPixelSize(R.dimen.ar3d_grid_thin_line_width),
                    verticalViewAngle);
            horizonLineRenderer = new EquatorLine(scene, Color.argb(60, 255, 255, 255),
                    res.getDimensionPixelSize(R.dimen.ar3d_grid_line_width));

            sunTickRenderer = new CelestialLine(scene, Color.argb(220, 255, 204, 51),
                    res.getDimensionPixelSize(R.dimen.ar3d_grid_thin_line_width),
                    verticalViewAngle);
        }
        if (enableJuneDecPaths) {
            sunPathJunRenderer = new CelestialPath(scene, Color.argb(25, 230, 230, 230),
                    res.getDimensionPixelSize(R.dimen.ar3d_path_sun_jun_dec_line_width));
            sunPathDecRenderer = new CelestialPath(scene, Color.argb(25, 230, 230, 230),
                    res.getDimensionPixelSize(R.dimen.ar3d_path_sun_jun_dec_line_width));
        }
        sunPathLineRenderer = new CelestialPath(scene, Color.argb(60, 255, 204, 51),
                res.getDimensionPixelSize(R.dimen.ar3d_path_sun_line_width));

        labelRenderer = new SunLabelRenderer(context);
        if (enableHorizon) {
            horizonLabelOverlay = new CompassTexture(labelRenderer, context);
        }
        if (enableJuneDecPaths) {
            sunPathLabelOverlay = new SunTimeTexture(labelRenderer, context);
        }
        sunPathTextOverlay = new SunPathTexture(labelRenderer, context);
        // Marks the new objects as empty so the next setSunData fills every path and label.
        pathsFresh = true;

        if (sunData != null) {
            // Replays the last result so the rebuilt objects show it without waiting for new data.
            setSunData(sunData);
        }
    }
}
