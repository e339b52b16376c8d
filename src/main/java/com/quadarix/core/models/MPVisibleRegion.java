package com.quadarix.core.models;

/**
 * The corners of the map view (far = top edge, near = bottom edge) and the bounds that hold them.
 */
public class MPVisibleRegion {
    public final MPLatLng farLeft;
    public final MPLatLng farRight;
    public final MPLatLng nearLeft;
    public final MPLatLng nearRight;
    public final MPLatLngBounds latLngBounds;

    public MPVisibleRegion(MPLatLng farLeft, MPLatLng farRight, MPLatLng nearLeft, MPLatLng nearRight,
                           MPLatLngBounds latLngBounds) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
