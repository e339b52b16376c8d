// Stand-in for Google Play services' Maps SDK (not served here): a map whose objects are kept in lists and whose camera uses real Web Mercator maths; nothing is drawn.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Used while the view has no size yet. */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    /** Size of the default (pin) marker icon, in dp. */
    private static final int DEFAULT_MARKER_WIDTH = 22;
    private static final int DEFAULT_MARKER_HEIGHT = 40;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private Runnable animation;
    private CancelableCallback animationCallback;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private MapStyleOptions mapStyle;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnGroundOverlayClickListener groundOverlayClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is consumed; otherwise the map centres on the marker and shows its info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        // Always 21 in this stub; the real getMaxZoomLevel depends on the camera position and the
        // map type.
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), padding);
    }

    /**
     * Here padding is only stored for the projection and the bounds fit; the real map also moves
     * its controls, such as the compass and zoom buttons, into the padded area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    private int width() {
        return view.getWidth() > 0 && view.getHeight() > 0 ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return view.getWidth() > 0 && view.getHeight() > 0 ? view.getHeight() : DEFAULT_HEIGHT;
    }

    int paddedWidth() {
        return width() - padding[0] - padding[2];
    }

    int paddedHeight() {
        return height() - padding[1] - padding[3];
    }

    /** Applies at once: move-started and move are told now, idle from the main looper. */
    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.change.apply(this));
        main.post(this::idle);
    }

    public void animateCamera(CameraUpdate update) {
        animate(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null);
    }

    /** The animation ends at its first turn of the main looper, whatever the duration. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animate(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    private void animate(CameraUpdate update, int reason, CancelableCallback callback) {
        cancelAnimation();
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        CameraPosition target = update.change.apply(this);
        animationCallback = callback;
        // The camera changes in one step with a single onCameraMove, whereas the real map calls
        // onCameraMove many times as the camera animates.
        animation = () -> {
            animation = null;
            animationCallback = null;
            setCamera(target);
            if (callback != null) callback.onFinish();
            idle();
        };
        main.post(animation);
    }

    /** A camera change stops a running animation, as on a device. */
    private void cancelAnimation() {
        if (animation == null) return;
        main.removeCallbacks(animation);
        animation = null;
        CancelableCallback callback = animationCallback;
        animationCallback = null;
        if (cameraMoveCanceledListener != null) cameraMoveCanceledListener.onCameraMoveCanceled();
        if (callback != null) callback.onCancel();
    }

    private void setCamera(CameraPosition position) {
        // Zoom is clamped but tilt is kept as given; the real map limits tilt to a range that
        // depends on the zoom.
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    private void idle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** True for null (the default style) or a JSON array of style objects. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            return true;
        }
        try {
            JSONArray rules = new JSONArray(style.getJson());
            for (int i = 0; i < rules.length(); i++) rules.getJSONObject(i);
            mapStyle = style;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Stand-in accessor: the style last applied (null for the default). */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /**
     * Always true in this stub; the real call returns false when indoor maps cannot be enabled, as
     * only one map at a time can show them.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        hideInfoWindow();
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    /** Stand-in accessor: the markers on the map, in the order added (remove() takes them out). */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Stand-in accessor, see getMarkers. */
    public List<Polygon> getPolygons() {
        return polygons;
    }

    /** Stand-in accessor, see getMarkers. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Stand-in accessor, see getMarkers. */
    public List<Circle> getCircles() {
        return circles;
    }

    /** Stand-in accessor, see getMarkers. */
    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    /** Stand-in accessor, see getMarkers. */
    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Stand-in for Marker.showInfoWindow: the adapter's getInfoWindow view, else its getInfoContents view, else a
     * default text of the title (none without a title). One info window is open at a time.
     */
    public void showInfoWindow(Marker marker) {
        if (!marker.isVisible()) return;
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) content = infoWindowAdapter.getInfoContents(marker);
        }
        if (content == null) {
            if (marker.getTitle() == null) return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle());
            content = text;
        }
        if (infoWindowMarker != marker) hideInfoWindow();
        infoWindowMarker = marker;
        infoWindowView = content;
    }

    /** Stand-in for Marker.hideInfoWindow: closes the open info window, if any. */
    public void hideInfoWindow() {
        Marker marker = infoWindowMarker;
        if (marker == null) return;
        infoWindowMarker = null;
        infoWindowView = null;
        if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(marker);
    }

    /** Stand-in accessor: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in accessor: the view shown in the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        groundOverlayClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    /**
     * A tap at view pixel (x, y): the open info window, else the topmost visible marker under it, else the topmost
     * visible clickable ground overlay, else the map itself.
     */
    void tap(int x, int y) {
        Projection projection = getProjection();
        if (infoWindowMarker != null && infoWindowRect(projection).contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            return;
        }
        Marker marker = null;
        for (Marker m : markers) {
            if (m.isVisible() && (marker == null || m.getZIndex() >= marker.getZIndex()) && iconRect(m, projection).contains(x, y)) marker = m;
        }
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                animate(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION, null);
                marker.showInfoWindow();
            }
            return;
        }
        hideInfoWindow();
        LatLng point = projection.fromScreenLocation(new Point(x, y));
        GroundOverlay overlay = null;
        for (GroundOverlay o : groundOverlays) {
            if (o.isVisible() && o.isClickable() && (overlay == null || o.getZIndex() >= overlay.getZIndex()) && o.getBounds().contains(point)) overlay = o;
        }
        if (overlay != null && groundOverlayClickListener != null) groundOverlayClickListener.onGroundOverlayClick(overlay);
        else if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** The marker's icon on screen, its anchor point at the marker's position. */
    private Rect iconRect(Marker marker, Projection projection) {
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
        float density = view.getResources().getDisplayMetrics().density;
        int width = icon != null ? icon.getWidth() : Math.round(DEFAULT_MARKER_WIDTH * density);
        int height = icon != null ? icon.getHeight() : Math.round(DEFAULT_MARKER_HEIGHT * density);
        Point p = projection.toScreenLocation(marker.getPosition());
        int left = Math.round(p.x - marker.getAnchorU() * width);
        int top = Math.round(p.y - marker.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    /** The info window view, measured, with its bottom centre at the marker's info window anchor. */
    private Rect infoWindowRect(Projection projection) {
        Rect icon = iconRect(infoWindowMarker, projection);
        int x = Math.round(icon.left + infoWindowMarker.getInfoWindowAnchorU() * icon.width());
        int y = Math.round(icon.top + infoWindowMarker.getInfoWindowAnchorV() * icon.height());
        infoWindowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = infoWindowView.getMeasuredWidth();
        return new Rect(x - width / 2, y - infoWindowView.getMeasuredHeight(), x + width - width / 2, y);
    }
}
