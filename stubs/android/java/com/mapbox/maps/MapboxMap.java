// Stand-in for the Mapbox Maps SDK (not served here): camera, Web Mercator pixel maths (512-px tiles, view-centred, rotated by bearing; pitch is kept but not drawn), style and listeners.
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing is rendered, so idle is not tied to drawing as it is in the SDK: each setCamera and each
 * style load calls scheduleIdle, which posts at most one pending onMapIdle to the main looper, so
 * several camera changes in one turn give a single idle call.
 */
public class MapboxMap {
    private static final double TILE_SIZE = 512;
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 22;
    private static final double MAX_LATITUDE = 85.051128779806604;

    private final View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapClickListener> clickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapIdleListener> idleListeners = new CopyOnWriteArrayList<>();
    private Point center = Point.fromLngLat(0, 0);
    private double zoom;
    private double bearing;
    private double pitch;
    private Style style;
    private boolean idlePending;

    MapboxMap(View view) {
        this.view = view;
    }

    public CameraState getCameraState() {
        return new CameraState(center, zoom, bearing, pitch);
    }

    public CameraBounds getBounds() {
        return new CameraBounds(MAX_ZOOM);
    }

    public void setCamera(CameraOptions options) {
        if (options.getCenter() != null) center = options.getCenter();
        if (options.getZoom() != null) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, options.getZoom()));
        if (options.getBearing() != null) bearing = options.getBearing();
        if (options.getPitch() != null) pitch = options.getPitch();
        scheduleIdle();
    }

    /** Fits the bounds into the view less the padding, at the given bearing; maxZoom and offset are not applied. */
    public CameraOptions cameraForCoordinateBounds(CoordinateBounds bounds, EdgeInsets padding, Double bearing,
                                                   Double pitch, Double maxZoom, ScreenCoordinate offset) {
        double width = view.getWidth() - padding.getLeft() - padding.getRight();
        double height = view.getHeight() - padding.getTop() - padding.getBottom();
        // As the SDK does, padding that leaves no room gives an empty camera.
        if (width <= 0 || height <= 0) return new CameraOptions.Builder().build();
        double cos = Math.cos(Math.toRadians(bearing));
        double sin = Math.sin(Math.toRadians(bearing));
        double west = mercatorX(bounds.getSouthwest().longitude());
        double east = mercatorX(bounds.getNortheast().longitude());
        double north = mercatorY(bounds.getNortheast().latitude());
        double south = mercatorY(bounds.getSouthwest().latitude());
        double halfX = (east - west) / 2;
        double halfY = (south - north) / 2;
        double extentX = 2 * (halfX * Math.abs(cos) + halfY * Math.abs(sin)) * TILE_SIZE;
        double extentY = 2 * (halfX * Math.abs(sin) + halfY * Math.abs(cos)) * TILE_SIZE;
        double fitZoom = Math.log(Math.min(width / extentX, height / extentY)) / Math.log(2);
        fitZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitZoom));
        double worldSize = TILE_SIZE * Math.pow(2, fitZoom);
        double shiftX = (padding.getLeft() - padding.getRight()) / 2;
        double shiftY = (padding.getTop() - padding.getBottom()) / 2;
        double x = west + halfX - (shiftX * cos - shiftY * sin) / worldSize;
        double y = north + halfY - (shiftX * sin + shiftY * cos) / worldSize;
        return new CameraOptions.Builder()
                .center(Point.fromLngLat(longitude(x), latitude(y)))
                .zoom(fitZoom)
                .bearing(bearing)
                .pitch(pitch)
                .build();
    }

    public ScreenCoordinate pixelForCoordinate(Point point) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double dx = (mercatorX(point.longitude()) - mercatorX(center.longitude())) * worldSize;
        double dy = (mercatorY(point.latitude()) - mercatorY(center.latitude())) * worldSize;
        double cos = Math.cos(Math.toRadians(bearing));
        double sin = Math.sin(Math.toRadians(bearing));
        return new ScreenCoordinate(view.getWidth() / 2.0 + dx * cos + dy * sin,
                view.getHeight() / 2.0 - dx * sin + dy * cos);
    }

    public Point coordinateForPixel(ScreenCoordinate pixel) {
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double sx = pixel.getX() - view.getWidth() / 2.0;
        double sy = pixel.getY() - view.getHeight() / 2.0;
        double cos = Math.cos(Math.toRadians(bearing));
        double sin = Math.sin(Math.toRadians(bearing));
        double x = mercatorX(center.longitude()) + (sx * cos - sy * sin) / worldSize;
        double y = mercatorY(center.latitude()) + (sx * sin + sy * cos) / worldSize;
        return Point.fromLngLat(longitude(x), latitude(y));
    }

    /**
     * The URI is never read: getStyle gives null until the next main-looper turn, which then hands
     * over an empty Style, whereas the SDK fetches and parses the style the URI names.
     */
    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        style = null;
        main.post(() -> {
            style = new Style();
            onStyleLoaded.onStyleLoaded(style);
            scheduleIdle();
        });
    }

    public Style getStyle() {
        return style;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapIdleListener(OnMapIdleListener listener) {
        idleListeners.add(listener);
    }

    void click(ScreenCoordinate pixel) {
        Point point = coordinateForPixel(pixel);
        for (OnMapClickListener listener : clickListeners) {
            if (listener.onMapClick(point)) return;
        }
    }

    private void scheduleIdle() {
        if (idlePending) return;
        idlePending = true;
        main.post(() -> {
            idlePending = false;
            for (OnMapIdleListener listener : idleListeners) listener.onMapIdle();
        });
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
