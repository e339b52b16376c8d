/*
 * Shows a Google base map inside this fragment and connects it to the QuadaRix MapControl and to
 * the app's MIMap camera interface. onViewCreated finds the child map fragment and asks for its
 * map asynchronously. onMapReady stores the map, fires any listener that isReady saved earlier,
 * then applies a style from a raw resource. setup builds an MPMapConfig from the stored map and
 * the child fragment's view and hands it to MapControl.create. The inner MIGoogleMap turns MP
 * camera models into Google camera updates, reading the shared mMap field on every call.
 */
package com.quadarix.stdapp.ui.mapfragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.quadarix.core.MPFloorSelectorInterface;
import com.quadarix.core.MPSelectionMode;
import com.quadarix.core.MapControl;
import com.quadarix.core.OnMapControlReadyListener;
import com.quadarix.core.OnQuadaRixReadyListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.googlemaps.MPMapConfig;
import com.quadarix.googlemaps.MPProjection;
import com.quadarix.googlemaps.converters.CameraPositionConverter;
import com.quadarix.googlemaps.converters.LatLngBoundsConverter;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.mimap.MIMap;
import com.quadarix.stdapp.ui.activitymain.adapters.POIMarkerInfoWindowAdapter;

import org.jetbrains.annotations.NotNull;

/**
 * Hosts a SupportMapFragment child and hands its GoogleMap to QuadaRix. The map counts as ready
 * only once getMapAsync has delivered it to onMapReady.
 */
public class GoogleMapFragment extends MapFragment implements OnMapReadyCallback {

    /**
     * Found by id in onViewCreated; setup passes its view to the config builder.
     */
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady runs; isReady treats null as not ready, and every MIGoogleMap method
     * dereferences it.
     */
    private GoogleMap mMap;
    /**
     * Only the latest listener passed to isReady is kept, so a second call replaces the first.
     */
    private OnQuadaRixReadyListener mOnQuadaRixReadyListener;
    private POIMarkerInfoWindowAdapter mPoiMarkerInfoWindowAdapter;
    private MPFloorSelectorInterface mMPFloorSelectorInterface;
    /**
     * Created on the first getMiMap call and reused afterwards.
     */
    private MIGoogleMap miMap;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_google_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast depends on the layout's gmapfragment entry being a SupportMapFragment.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.gmapfragment);
        // The map is delivered later on the main thread, and mMap stays null until then.
        mMapFragment.getMapAsync(this::onMapReady);
    }

    @Override
    public void setup(@Nullable MPSelectionMode buildingSelectionMode, @Nullable MPSelectionMode floorSelectionMode,
                      @NonNull OnMapControlReadyListener callback,
                      @Nullable POIMarkerInfoWindowAdapter poiMarkerInfoWindowAdapter, @Nullable MPFloorSelectorInterface floorSelectorInterface) {
        mPoiMarkerInfoWindowAdapter = poiMarkerInfoWindowAdapter;
        mMPFloorSelectorInterface = floorSelectorInterface;

        // mMap and the child view are read at the moment of the call, so the config receives
        // whatever they hold at that time.
        MPMapConfig.Builder builder = new MPMapConfig.Builder(getActivity(), mMap, getString(R.string.google_maps_key),
                mMapFragment.getView(),
                true)
                .setFloorSelector(mMPFloorSelectorInterface)
                .setShowFloorSelector(true);

        // A null mode skips the setter, so the builder's own default stays in place.
        if (buildingSelectionMode != null) builder.setBuildingSelectionMode(buildingSelectionMode);
        if (floorSelectionMode != null) builder.setFloorSelectionMode(floorSelectionMode);

        // Set a custom InfoWindow adapter for the markers.
        if (mPoiMarkerInfoWindowAdapter != null) {
            builder.setInfoWindowAdapter(mPoiMarkerInfoWindowAdapter);
        }

        // MapControl is not returned here; it reaches the caller through callback.
        MapControl.create(builder.build(), callback);
    }

    /**
     * Notify the caller when the maps engine is loaded and ready to display.
     */
    @Override
    public void isReady(@NotNull OnQuadaRixReadyListener callback) {
        // The listener is stored first so onMapReady can fire it if the map arrives later. If the
        // map is already present, it fires at once, so both call orders end in one notification.
        mOnQuadaRixReadyListener = callback;
        if (mMap != null) callback.onQuadaRixReady(null);
    }

    @Override
    public void onMapReady(@NotNull GoogleMap googleMap) {
        //Central repository for the GoogleMap
        mMap = googleMap;
        // Handles the case where isReady was called before the map arrived.
        if (mOnQuadaRixReadyListener != null) {
            mOnQuadaRixReadyListener.onQuadaRixReady(null);
        }
        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
        try {
            // The style is applied after the ready callback, so listener code first runs against
            // the unstyled map. If the resource is missing, the exception is logged and the
            // default Google style remains.
            mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.google_maps_style));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @NotNull
    @Override
    public MIGoogleMap getMiMap() {
        if (miMap == null) miMap = new MIGoogleMap();
        return miMap;
    }

    /**
     * A non-static inner class, so each call reads the outer mMap as it is now rather than a
     * captured copy.
     */
    class MIGoogleMap extends MIMap {

        @Override
        public void animateCamera(@NotNull MPCameraPosition cameraPosition) {
            // Without a duration, Google's default animation length is used.
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPositionConverter.toCameraPosition(cameraPosition)));
        }

        @Override
        public void animateCamera(@NotNull MPCameraPosition cameraPosition, int durationInMills) {
            // The null callback means there is no notice when the animation finishes or is
            // cancelled.
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPositionConverter.toCameraPosition(cameraPosition)), durationInMills, null);
        }

        @Override
        public void moveCamera(MPLatLngBounds bounds, int padding){
            // Only move the camera once the view has been laid out.
            if (getView() != null && getView().isLaidOut()) {
                // Google's newLatLngBounds needs a map that has been sized. Before this fragment's
                // view is laid out, the call is skipped without any notice. Padding is in pixels
                // and applies to all four sides.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBoundsConverter.toLatLngBounds(bounds), padding));
            }
        }

        @Override
        public void moveCamera(@NotNull MPCameraPosition cameraPosition) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPositionConverter.toCameraPosition(cameraPosition)));
        }

        @NotNull
        @Override
        public MPCameraPosition getCameraPosition() {
            // Only bearing, target and zoom are copied, so tilt is left at the builder's default.
            CameraPosition cp = mMap.getCameraPosition();
            return new MPCameraPosition.Builder()
                    .setBearing(cp.bearing)
                    .setTarget(new MPLatLng(cp.target.latitude, cp.target.longitude))
                    .setZoom(cp.zoom)
                    .build();
        }

        @NotNull
        @Override
        public MPProjection getProjection() {
            // MPProjection gets the current and maximum zoom along with the native projection.
            return new MPProjection(mMap.getProjection(), mMap.getCameraPosition().zoom, mMap.getMaxZoomLevel());
        }

        @Override
        public boolean isCompassEnabled() {
            // Reads the live UI setting, so it reflects changes made through setCompassEnabled.
            return mMap.getUiSettings().isCompassEnabled();
        }

        @Override
        public void setCompassEnabled(boolean compassEnabled) {
            mMap.getUiSettings().setCompassEnabled(compassEnabled);
        }

    }

}
