/*
 * Puts the loaded venues onto the configured map provider. create waits for loading and builds an
 * instance only when the venues loaded. The constructor sets up a floor selector, registers
 * listeners for marker clicks, map clicks and camera events, then makes the first venue current
 * and renders. The current venue and floorIndex are shared state: setVenue and the floor
 * selector's callback change them, and render rebuilds one view model per venue from them and
 * passes the whole list to the provider.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the loaded solution's venues on the config's map: one marker and floor outline per venue, with selection and
 * floors.
 */
public class MapControl {
    private final MPIMapConfig config;
    private final MPIMapProvider provider;
    /**
     * Read once from QuadaRix when the instance is built; every listener and every render goes
     * through this list.
     */
    private final List<MPVenue> venues = QuadaRix.getVenues();
    private final Bitmap icon;
    private final MPFloorSelectorInterface floorSelector;
    private MPVenue venue;
    /**
     * One floor index used for every venue's view model; a venue without that floor is drawn on
     * its default floor.
     */
    private int floorIndex;

    private MapControl(MPIMapConfig config) {
        this.config = config;
        provider = config.getMapProvider();
        View mapView = config.getMapView();
        icon = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.misdk_venue_marker);
        if (config.getFloorSelector() == null && config.isShowFloorSelector()) {
            FloorSelector selector = new FloorSelector(mapView.getContext());
            // A map view that is itself a ViewGroup holds the selector. Otherwise its parent does,
            // and that parent must then be a ViewGroup or the cast fails.
            ViewGroup host = mapView instanceof ViewGroup ? (ViewGroup) mapView : (ViewGroup) mapView.getParent();
            host.addView(selector, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            floorSelector = selector;
        } else {
            floorSelector = config.getFloorSelector();
        }
        provider.setInfoWindowAdapter(config.getInfoWindowAdapter());
        // The listener returns true for every marker, whether or not it matched a venue.
        provider.setOnMarkerClickListener(marker -> {
            for (MPVenue clicked : venues) {
                if (clicked.getId().equals(marker.getId())) {
                    provider.selectLocation(clicked.getId(), config.isShowInfoWindowOnLocationClicked(), viewModel(clicked));
                    setVenue(clicked);
                    render();
                }
            }
            return true;
        });
        provider.setOnMapClickListener(latLng -> provider.deselectLocation());
        provider.setOnCameraEventListener(event -> {
            if (event != MPCameraEvent.IDLE) {
                return;
            }
            if (config.getBuildingSelectionMode() == MPSelectionMode.AUTOMATIC) {
                MPLatLng target = provider.getCameraOperator().getPosition().getTarget();
                for (MPVenue candidate : venues) {
                    // If bounds overlap, the last matching venue in the list ends up current,
                    // because every match calls setVenue.
                    if (candidate.getBounds().contains(target)) {
                        setVenue(candidate);
                    }
                }
            }
            // Rendered again with the settled camera's projection.
            render();
        });
        if (!venues.isEmpty()) {
            floorIndex = venues.get(0).getDefaultFloor();
            setVenue(venues.get(0));
            // This is applied after setVenue, so the mode check inside setVenue cannot reset it.
            // viewModel still draws a venue that lacks this floor on its default floor.
            if (config.getInitialFloorIndex() != null) {
                floorIndex = config.getInitialFloorIndex();
            }
            // The provider adds new view states in one pass and draws them in the next.
            render();
            render();
        }
    }

    /**
     * Answers listener on the main thread once the solution has loaded: with the MapControl where its venues loaded
     * (even where its route layers could not be), and with the load's error.
     */
    public static void create(MPIMapConfig config, OnMapControlReadyListener listener) {
        // When venuesLoaded is false the listener gets null, and no listeners are registered on
        // the provider.
        QuadaRix.whenLoaded(error -> listener.onMapControlReady(QuadaRix.venuesLoaded ? new MapControl(config) : null, error));
    }

    public List<MPFeatureType> getHiddenFeatures() {
        return provider.getHiddenFeatures();
    }

    public void setHiddenFeatures(List<MPFeatureType> features) {
        provider.setHiddenFeatures(features);
    }

    /**
     * Makes venue current: on its default floor, or (floor selection MANUAL) on the chosen floor where it has it.
     */
    private void setVenue(MPVenue venue) {
        // Returning early when the venue object is the same keeps the floor and the selector as
        // they are, so repeated idle camera events over one venue do not reset the floor in
        // AUTOMATIC mode.
        if (venue == this.venue) {
            return;
        }
        this.venue = venue;
        // Example: in MANUAL mode on floor 2, switching to a venue with floors 0 and 1 finds no
        // floor 2, so floorIndex falls back to that venue's default floor.
        if (config.getFloorSelectionMode() == MPSelectionMode.AUTOMATIC || floor(venue, floorIndex) == null) {
            floorIndex = venue.getDefaultFloor();
        }
        if (floorSelector != null) {
            // Each venue change gives the selector the new floors and a new callback. Picking a
            // floor changes floorIndex for all venues and renders again.
            floorSelector.setFloors(venue.getFloors(), floor -> {
                floorIndex = floor.getIndex();
                render();
            });
        }
    }

    private void render() {
        List<MPViewModel> models = new ArrayList<>();
        for (MPVenue each : venues) {
            models.add(viewModel(each));
        }
        // Every venue's model is rebuilt and sent together on each call, using the camera
        // projection as it stands at that moment.
        provider.setViewModels(models, new MPMapRendererConfig(provider.getCameraOperator().getProjection(),
                MPCollisionHandling.REMOVE_LABEL_FIRST));
    }

    /**
     * The venue on the chosen floor, or on its default floor where it has no such floor.
     */
    private MPLocationViewModel viewModel(MPVenue venue) {
        MPFloor floor = floor(venue, floorIndex);
        // If the default floor is also missing, floor stays null and reading its outline throws.
        if (floor == null) {
            floor = floor(venue, venue.getDefaultFloor());
        }
        MPLatLngBounds.Builder bounds = new MPLatLngBounds.Builder();
        for (MPLatLng point : floor.getOutline()) {
            bounds.include(point);
        }
        // The marker sits at the centre of the outline's bounds and carries the index of the floor
        // actually drawn.
        MPLatLng centre = bounds.build().getCenter();
        MPLocationViewModel model = new MPLocationViewModel(venue.getId(),
                new MPPoint(centre.getLat(), centre.getLng(), floor.getIndex()),
                new MPPolygonGeometry(Collections.singletonList(floor.getOutline())));
        model.setImage(icon);
        model.setLabelTypeface(config.getMapLabelFont());
        model.setShowLabelHalo(config.isMapLabelHalo());
        model.getPropertyData().label = venue.getName();
        model.getPropertyData().labelTextColor = config.getMapLabelColor();
        if (config.getMapLabelTextSize() != null) {
            model.getPropertyData().labelTextSize = config.getMapLabelTextSize();
        }
        return model;
    }

    /**
     * Searches by each floor's index, not by its position in the list, and returns null when the
     * venue has no such floor.
     */
    private static MPFloor floor(MPVenue venue, int index) {
        for (MPFloor floor : venue.getFloors()) {
            if (floor.getIndex() == index) {
                return floor;
            }
        }
        return null;
    }
}
