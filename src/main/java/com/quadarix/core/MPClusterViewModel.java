package com.quadarix.core;

/**
 * The view model of a cluster of locations; a renderer drops its view state when the cluster goes away.
 */
public class MPClusterViewModel extends MPViewModel {
    public MPClusterViewModel(String id, MPPoint anchor, MPGeometry geometry) {
        super(id, anchor, geometry);
    }
}
