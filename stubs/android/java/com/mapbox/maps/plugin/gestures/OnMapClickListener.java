// Stand-in for the Mapbox Maps SDK (not served here): told of a tap on the map; true means the tap is consumed.
package com.mapbox.maps.plugin.gestures;

import com.mapbox.geojson.Point;

public interface OnMapClickListener {
    boolean onMapClick(Point point);
}
