package com.quadarix.core.models;

public interface MPOnMarkerClickListener {
    /**
     * @return true when the click is handled, so the provider skips its default handling.
     */
    boolean onMarkerClick(MPIMarker marker);
}
