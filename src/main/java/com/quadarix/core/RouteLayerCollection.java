/*
 * Holds an array of route layers, joins several such holders into one, and picks out the layers
 * whose types match a given list, wrapping each match as a route obstacle. The constructor keeps
 * the array it is given rather than a copy.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RouteLayerCollection {

    private final RouteLayer[] layers;

    RouteLayerCollection() {
        this.layers = new RouteLayer[0];
    }

    RouteLayerCollection(RouteLayer[] layers) {
        this.layers = layers;
    }

    static RouteLayerCollection merge(List<RouteLayerCollection> collections) {
        ArrayList<RouteLayer> layers = new ArrayList<>();
        for (RouteLayerCollection collection : collections) {
            // Null entries in the list are skipped, so a list of only nulls gives an empty
            // collection.
            if (collection == null) {
                continue;
            }
            layers.addAll(Arrays.asList(collection.layers));
        }
        return new RouteLayerCollection(layers.toArray(new RouteLayer[0]));
    }

    List<MPRouteObstacle> findObstacles(List<String> typesOfInterest) {
        ArrayList<MPRouteObstacle> obstacleList = new ArrayList<>();
        for (RouteLayer layer : layers) {
            // A layer that matches two of the listed types is added twice, once for each match.
            for (String type : typesOfInterest) {
                if (layer.getTypes().contains(type)) {
                    obstacleList.add(new MPRouteObstacle(layer));
                }
            }
        }
        return obstacleList;
    }
}
