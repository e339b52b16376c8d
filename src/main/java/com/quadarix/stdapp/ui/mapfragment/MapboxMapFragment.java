/*
 * Shows a Mapbox MapView inside this fragment and connects it to the QuadaRix MapControl and to
 * the app's MIMap camera interface. The map object is taken from the view synchronously in
 * onViewCreated, so for this fragment, readiness means the view has been created. A listener that
 * isReady stored earlier fires there, and one registered later fires at once. setup builds a
 * Mapbox MPMapConfig from the stored map and view and passes it to MapControl.create. MIMapboxMap
 * turns MP camera models into Mapbox CameraOptions, and MapboxProjection converts between screen
 * points and coordinates. Both inner classes read mMapboxMap and mMapView on every call. The
 * compass is switched off at creation, and MIMapboxMap reports it as off and ignores changes.
 */
package com.quadarix.stdapp.ui.mapfragment;

import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.ScreenCoordinate;
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.mapbox.maps.plugin.compass.CompassUtils;
import com.quadarix.core.MPFloorSelectorInterface;
import com.quadarix.core.MPIProjection;
import com.quadarix.core.MPSelectionMode;
import com.quadarix.core.MapControl;
import com.quadarix.core.OnMapControlReadyListener;
import com.quadarix.core.OnQuadaRixReadyListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPVisibleRegion;
import com.quadarix.mapbox.MPMapConfig;
import com.quadarix.mapbox.converters.CoordinateBoundsConverter;
import com.quadarix.mapbox.converters.PointConverter;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.mimap.MIMap;
import com.quadarix.stdapp.ui.activitymain.adapters.POIMarkerInfoWindowAdapter;

import org.jetbrains.annotations.NotNull;

public class MapboxMapFragment extends MapFragment {

    /**
     * Set in onViewCreated; its edges also give the corner points for getVisibleRegion.
     */
    private MapView mMapView;
    /**
     * Non-null once onViewCreated has run; isReady uses it as the readiness test.
     */
    private MapboxMap mMapboxMap;
    private OnQuadaRixReadyListener mOnQuadaRixReadyListener;
    private POIMarkerInfoWindowAdapter mPoiMarkerInfoWindowAdapter;
    private MPFloorSelectorInterface mMPFloorSelectorInterface;
    /**
     * Created on the first getMiMap call and reused afterwards.
     */
    private MIMapboxMap miMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_mapbox_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the mapView id in the fragment_mapbox_map layout.
        mMapView = view.findViewById(R.id.mapView);
        // Taken directly from the view, so there is no asynchronous wait before the map can be
        // used.
        mMapboxMap = mMapView.getMapboxMap();

        // Fires a listener registered before the view existed. Together with isReady, either call
        // order produces a notification.
        if (mOnQuadaRixReadyListener != null) mOnQuadaRixReadyListener.onQuadaRixReady(null);

        // Matches isCompassEnabled, which always reports false.
        CompassUtils.getCompass(mMapView).setEnabled(false);
    }


    @Override
    public void setup(@Nullable MPSelectionMode buildingSelectionMode,
                      @Nullable MPSelectionMode floorSelectionMode,
                      @NonNull OnMapControlReadyListener callback,
                      @Nullable POIMarkerInfoWindowAdapter poiMarkerInfoWindowAdapter,
                      @Nullable MPFloorSelectorInterface floorSelectorInterface) {
        mPoiMarkerInfoWindowAdapter = poiMarkerInfoWindowAdapter;
        mMPFloorSelectorInterface = floorSelectorInterface;
        // Argument order differs from the Google builder: map and view come before the key.
        MPMapConfig.Builder builder = new MPMapConfig.Builder(getActivity(), mMapboxMap, mMapView,
                getString(R.string.mapbox_api_key),
                true)
                .setFloorSelector(mMPFloorSelectorInterface)
                .setShowFloorSelector(true);

        // A null mode skips the setter, so the builder's default stays in place.
        if (buildingSelectionMode != null) builder.setBuildingSelectionMode(buildingSelectionMode);
        if (floorSelectionMode != null) builder.setFloorSelectionMode(floorSelectionMode);

        // MapControl reaches the caller through callback rather than a return value.
        MapControl.create(builder.build(), callback);
    }

    /**
     * Notify the caller when the maps engine is loaded and ready to display.
     */
    @Override
    public void isReady(@NotNull OnQuadaRixReadyListener callback) {
        // Stored so onViewCreated can fire it if this call comes before the view exists.
        mOnQuadaRixReadyListener = callback;
        if (mMapboxMap != null) callback.onQuadaRixReady(null);
    }

    @NotNull
    @Override
    public MIMapboxMap getMiMap() {
        if (miMap == null) {
            // One wrapper per fragment, reused on later calls.
            miMap = new MIMapboxMap();
        }
        return miMap;
    }

    /**
     * A non-static inner class, so it reads the outer mMapboxMap on each call.
     */
    class MIMapboxMap extends MIMap {

        @Override
        public void animateCamera(@NotNull MPCameraPosition cp) {
            // flyTo uses Mapbox's default animation options. The float fields are widened to
            // double, and MP tilt maps to Mapbox pitch.
            CameraAnimationsUtils.flyTo(mMapboxMap, new CameraOptions.Builder()
                    .center(PointConverter.toPoint(cp.getTarget()))
                    .zoom((double)cp.getZoom())
                    .bearing((double)cp.getBearing())
                    .pitch((double)cp.getTilt())
                    .build());
        }

        @Override
        public void animateCamera(@NotNull MPCameraPosition cp, int durationInMills) {
            // The duration in milliseconds goes to MapAnimationOptions, and the camera values are
            // converted the same way as in the single-argument version.
            CameraAnimationsUtils.flyTo(mMapboxMap, new CameraOptions.Builder()
                            .center(PointConverter.toPoint(cp.getTarget()))
                            .zoom((double)cp.getZoom())
                            .bearing((double)cp.getBearing())
                            .pitch((double)cp.getTilt())
                            .build(),
                    new MapAnimationOptions.Builder()
                    .duration(durationInMills)
                    .build());
        }

        @Override
        public void moveCamera(MPLatLngBounds bounds, int padding) {
            // cameraForCoordinateBounds works out the centre and zoom that fit the bounds inside
            // equal padding on all four sides. It keeps the current bearing and pitch, and the two
            // trailing nulls add no further options. setCamera jumps without animation, and unlike
            // the Google version there is no layout check.
            mMapboxMap.setCamera(mMapboxMap.cameraForCoordinateBounds(
                    CoordinateBoundsConverter.toCoordinateBounds(bounds),
                    new EdgeInsets(padding, padding, padding, padding),
                    mMapboxMap.getCameraState().getBearing(),
                    mMapboxMap.getCameraState().getPitch(),
                    null, null));
        }

        @Override
        public void moveCamera(@NotNull MPCameraPosition cp) {
            // Jumps straight to the position, with no animation.
            mMapboxMap.setCamera(new CameraOptions.Builder()
                    .center(PointConverter.toPoint(cp.getTarget()))
                    .zoom((double)cp.getZoom())
                    .bearing((double)cp.getBearing())
                    .pitch((double)cp.getTilt())
                    .build());
        }

        @NotNull
        @Override
        public MPCameraPosition getCameraPosition() {
            // Each value is read fresh from getCameraState() and narrowed from double to float, so
            // tiny fractional digits can be lost.
            return new MPCameraPosition.Builder()
                    .setZoom((float)mMapboxMap.getCameraState().getZoom())
                    .setTarget(new MPLatLng(mMapboxMap.getCameraState().getCenter().latitude(), mMapboxMap.getCameraState().getCenter().longitude()))
                    .setBearing((float)mMapboxMap.getCameraState().getBearing())
                    .setTilt((float)mMapboxMap.getCameraState().getPitch())
                    .build();
        }

        @NotNull
        @Override
        public MPIProjection getProjection() {
            // A new projection is created per call, but it reads live map state in each method
            // rather than storing a snapshot.
            return new MapboxProjection();
        }

        @Override
        public boolean isCompassEnabled() {
            // A constant, matching the compass disabled in onViewCreated.
            return false;
        }

        /**
         * Ignores its argument, so the compass stays as onViewCreated left it.
         */
        @Override
        public void setCompassEnabled(boolean compassEnabled) {}
    }

    /**
     * Conversions rely on the map's own pixelForCoordinate and coordinateForPixel for the current
     * camera.
     */
    class MapboxProjection implements MPIProjection {

        @NotNull
        @Override
        public MPLatLng fromScreenLocation(@NotNull Point screenLocation) {
            // The integer pixel position is widened to the doubles that ScreenCoordinate holds.
            ScreenCoordinate screenCoordinate = new ScreenCoordinate(screenLocation.x, screenLocation.y);
            com.mapbox.geojson.Point point = mMapboxMap.coordinateForPixel(screenCoordinate);
            return new MPLatLng(point.latitude(), point.longitude());
        }

        @NotNull
        @Override
        public Point toScreenLocation(@NotNull MPLatLng geoCoord) {
            // fromLngLat takes longitude first, the reverse of MPLatLng's usual latitude-longitude
            // order.
            ScreenCoordinate sc = mMapboxMap.pixelForCoordinate(com.mapbox.geojson.Point.fromLngLat(geoCoord.getLng(), geoCoord.getLat()));
            // The int casts truncate toward zero, so a pixel x of 10.7 becomes 10.
            return new Point((int)sc.getX(), (int)sc.getY());
        }

        @NotNull
        @Override
        public MPVisibleRegion getVisibleRegion() {
            // The top edge gives the far corners and the bottom edge the near ones. getLeft,
            // getTop, getRight and getBottom are measured in the parent's coordinates.
            MPLatLng farLeft = fromScreenLocation(new Point(mMapView.getLeft(), mMapView.getTop()));
            MPLatLng farRight = fromScreenLocation(new Point(mMapView.getRight(), mMapView.getTop()));
            MPLatLng nearLeft = fromScreenLocation(new Point(mMapView.getLeft(), mMapView.getBottom()));
            MPLatLng nearRight = fromScreenLocation(new Point(mMapView.getRight(), mMapView.getBottom()));
            // Including all four corners makes the bounds cover the whole screen area even when
            // bearing or pitch make it a non-rectangular shape on the map.
            MPLatLngBounds bounds = new MPLatLngBounds.Builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
            return new MPVisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
        }

        @Override
        public float getZoom() {
            // Returns the same value as getNativeZoom, since Mapbox has only one zoom scale here.
            return (float)mMapboxMap.getCameraState().getZoom();
        }

        @Override
        public float getNativeZoom() {
            return (float)mMapboxMap.getCameraState().getZoom();
        }

        @Override
        public float getMaxZoom() {
            // The maximum comes from the map's bounds options, not from the current camera.
            return (float)mMapboxMap.getBounds().getMaxZoom();
        }
    }

}
