package com.quadarix.core;

/**
 * The view model of a location.
 */
public class MPLocationViewModel extends MPViewModel {
    public MPLocationViewModel(String id, MPPoint anchor, MPGeometry geometry) {
        super(id, anchor, geometry);
    }
}
