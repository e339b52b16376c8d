package com.quadarix.core;

/**
 * A route layer that routes should avoid.
 */
class MPRouteObstacle {
    final RouteLayer layer;

    MPRouteObstacle(RouteLayer layer) {
        this.layer = layer;
    }
}
