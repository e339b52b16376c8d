package com.quadarix.core.models;

/**
 * The corners of the map view (far = top edge, near = bottom edge) and the bounds that hold them.
 */
public class MPVisibleRegion {
    public MPVisibleRegion(MPLatLng farLeft, MPLatLng farRight, MPLatLng nearLeft, MPLatLng nearRight,
                           MPLatLngBounds latLngBounds) {
    }
}
