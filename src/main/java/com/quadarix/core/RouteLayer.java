package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * A route layer of a solution: the types it is tagged with (e.g. "stairs") and its geometry.
 */
class RouteLayer {
    String id;
    List<String> types;
    List<MPLatLng> geometry;

    List<String> getTypes() {
        return types;
    }
}
