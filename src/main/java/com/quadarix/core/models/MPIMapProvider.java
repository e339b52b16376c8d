/*
 * Defines the operations the SDK calls on a map engine. It covers rendering view models with a
 * renderer config, selecting and deselecting locations, and registering click, info window and
 * camera listeners. It also exposes the camera, position presenter, route renderer and services,
 * and handles tile overlays, styling, padding, hidden features, clearing and teardown. Each
 * engine-specific implementation maps these calls onto its own map library.
 */
package com.quadarix.core.models;

import android.view.View;

import com.quadarix.core.MPDirectionsServiceExternalInterface;
import com.quadarix.core.MPDistanceMatrixServiceInterface;
import com.quadarix.core.MPFeatureType;
import com.quadarix.core.MPIPositionPresenter;
import com.quadarix.core.MPIRouteRenderer;
import com.quadarix.core.MPLocationViewModel;
import com.quadarix.core.MPMapRendererConfig;
import com.quadarix.core.MPViewModel;

import java.util.List;

/**
 * A map engine as the SDK drives it.
 */
public interface MPIMapProvider {
    void setViewModels(List<MPViewModel> viewModels, MPMapRendererConfig config);

    void selectLocation(String locationId, boolean showInfoWindow, MPLocationViewModel locationViewModel);

    void deselectLocation();

    void setInfoWindowAdapter(IInfoWindowAdapter infoWindowAdapter);

    void setOnMarkerClickListener(MPOnMarkerClickListener listener);

    void setOnMapClickListener(IOnMapClickListener listener);

    void setOnInfoWindowClickListener(MPOnInfoWindowClickListener listener);

    /**
     * The close listener has the click listener's type, so a closed info window is reported
     * through onInfoWindowClick with its marker.
     */
    void setOnInfoWindowCloseListener(MPOnInfoWindowClickListener listener);

    void setOnGroundoverlayClickListener(MPOnFeatureClickListener listener);

    void setOnExtrusionClickListener(MPOnFeatureClickListener listener);

    void setOnModel3DClickListener(MPOnFeatureClickListener listener);

    void setOnCameraEventListener(MPCameraEventListener listener);

    /**
     * The camera operator, position presenter, route renderer and the two services are obtained
     * from the provider rather than built by callers.
     */
    MPICameraOperator getCameraOperator();

    MPIPositionPresenter getPositionPresenter();

    MPIRouteRenderer getRouteRenderer();

    MPDirectionsServiceExternalInterface getDirectionsService();

    MPDistanceMatrixServiceInterface getDistanceMatrixService();

    MPITileOverlay addTileOverlay(MPTileOverlayOptions options);

    boolean setMapStyle(MPMapStyleOptions mapStyleOptions);

    void setPadding(int start, int top, int end, int bottom);

    List<MPFeatureType> getHiddenFeatures();

    void setHiddenFeatures(List<MPFeatureType> features);

    void clear();

    void destroyMap(View mapView);
}
