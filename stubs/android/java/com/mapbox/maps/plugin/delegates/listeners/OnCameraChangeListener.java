// Stand-in for the Mapbox Maps SDK (not served here): told each time the camera changes.
package com.mapbox.maps.plugin.delegates.listeners;

public interface OnCameraChangeListener {
    void onCameraChanged();
}
