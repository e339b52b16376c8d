package com.quadarix.core;

/**
 * A route layer that routes should avoid.
 */
class MPRouteObstacle {
    MPRouteObstacle(RouteLayer layer) {
    }
}
