/*
 * Stand-in for the Google Maps SDK's GoogleMap (the map is drawn by Google Play services, which
 * can't run here): keeps the camera, map type, style, padding, zoom limits, markers, polylines and
 * listeners. The plain view of SupportMapFragment hands it taps, long presses and drags; a point
 * on the view is turned into a LatLng with a Web Mercator projection around the camera target
 * (bearing counted, tilt not).
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** Distance in dp within which a touch hits a marker. */
    private static final float MARKER_HIT_DP = 24;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Rect padding = new Rect();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float minZoom = MIN_ZOOM, maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private boolean myLocationEnabled;
    /** The marker whose info window is open, or null. */
    private Marker infoWindowMarker;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    /** Made by SupportMapFragment for its view. */
    GoogleMap(View view) {
        this.view = view;
        updateLook();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /** There is no animation: the camera is there at once, the callback and idle follow. */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition next = update.apply(camera);
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
        postIdle();
    }

    private void postIdle() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        updateLook();
    }

    /** null removes the style; a style that is no JSON array is not applied and gives false. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.style = style;
        updateLook();
        return true;
    }

    /** The plain view shows the kind of map by its colour: road map (dark with a style), satellite, terrain. */
    private void updateLook() {
        int color;
        switch (mapType) {
            case MAP_TYPE_NORMAL: color = style != null ? Color.rgb(0x24, 0x2f, 0x3e) : Color.rgb(0xe8, 0xe4, 0xda); break;
            case MAP_TYPE_TERRAIN: color = Color.rgb(0xd4, 0xe0, 0xc0); break;
            default: color = Color.rgb(0x3a, 0x48, 0x32); break;
        }
        view.setBackgroundColor(color);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        if (camera.zoom < minZoom) {
            camera = new CameraPosition(camera.target, minZoom, camera.tilt, camera.bearing);
            postIdle();
        }
    }

    public void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    // ---- touches from the view of SupportMapFragment ----

    /**
     * A tap on a marker with a title opens its info window; a tap on the marker whose window is
     * open counts as a tap on that window. Any other tap closes the window and is a map click.
     */
    void onTap(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit != null && hit == infoWindowMarker) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(hit);
            }
            return;
        }
        if (hit != null && hit.getTitle() != null) {
            infoWindowMarker = hit;
            return;
        }
        infoWindowMarker = null;
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLngAt(x, y));
        }
    }

    /** A long press on the marker whose info window is open is one on that window. */
    void onLongPress(float x, float y) {
        Marker hit = markerAt(x, y);
        if (hit != null && hit == infoWindowMarker) {
            if (infoWindowLongClickListener != null) {
                infoWindowLongClickListener.onInfoWindowLongClick(hit);
            }
            return;
        }
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(latLngAt(x, y));
        }
    }

    void onDragStart() {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** The map follows the finger: the point dx, dy away from the centre becomes the target. */
    void onDrag(float dx, float dy) {
        camera = new CameraPosition(latLngAt(centerX() + dx, centerY() + dy), camera.zoom, camera.tilt, camera.bearing);
    }

    void onDragEnd() {
        postIdle();
    }

    // ---- projection ----

    private float centerX() {
        return padding.left + (view.getWidth() - padding.left - padding.right) / 2f;
    }

    private float centerY() {
        return padding.top + (view.getHeight() - padding.top - padding.bottom) / 2f;
    }

    /** Pixels around the world at the camera's zoom: 256 dp at zoom 0, doubling per level. */
    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    /** Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    LatLng latLngAt(float x, float y) {
        double scale = worldSize();
        double bearing = Math.toRadians(camera.bearing);
        double dx = x - centerX(), dy = y - centerY();
        double worldX = (camera.target.longitude + 180) / 360 * scale + dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double worldY = mercatorY(camera.target.latitude) * scale + dx * Math.sin(bearing) + dy * Math.cos(bearing);
        double longitude = worldX / scale * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / scale))));
        return new LatLng(latitude, longitude);
    }

    PointF screenPointOf(LatLng latLng) {
        double scale = worldSize();
        double bearing = Math.toRadians(camera.bearing);
        double worldDx = (latLng.longitude - camera.target.longitude) / 360 * scale;
        worldDx -= scale * Math.round(worldDx / scale);
        double worldDy = (mercatorY(latLng.latitude) - mercatorY(camera.target.latitude)) * scale;
        double dx = worldDx * Math.cos(bearing) + worldDy * Math.sin(bearing);
        double dy = -worldDx * Math.sin(bearing) + worldDy * Math.cos(bearing);
        return new PointF((float) (centerX() + dx), (float) (centerY() + dy));
    }

    /** The topmost (last added) marker within reach of the point, or null. */
    private Marker markerAt(float x, float y) {
        float reach = MARKER_HIT_DP * view.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            PointF p = screenPointOf(markers.get(i).getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= reach) {
                return markers.get(i);
            }
        }
        return null;
    }
}
