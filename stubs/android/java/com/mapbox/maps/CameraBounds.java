// Stand-in for the Mapbox Maps SDK (not served here): the camera's limits (only the zoom ceiling is read).
package com.mapbox.maps;

public final class CameraBounds {
    private final double maxZoom;

    public CameraBounds(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }
}
