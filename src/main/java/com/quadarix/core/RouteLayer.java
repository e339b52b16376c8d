package com.quadarix.core;

import java.util.List;

/**
 * A route layer of a solution: the types it is tagged with (e.g. "stairs").
 */
class RouteLayer {
    List<String> types;

    List<String> getTypes() {
        return types;
    }
}
