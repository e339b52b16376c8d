// Stand-in for the Mapbox Maps SDK (not served here): told when the map has settled after a change.
package com.mapbox.maps.plugin.delegates.listeners;

public interface OnMapIdleListener {
    void onMapIdle();
}
