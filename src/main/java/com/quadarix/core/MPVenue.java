package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

/**
 * A venue of a solution, with its floors.
 */
public class MPVenue {
    private String id;
    private String name;
    private int defaultFloor;
    private List<MPFloor> floors;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the index of the floor shown first.
     */
    public int getDefaultFloor() {
        return defaultFloor;
    }

    public List<MPFloor> getFloors() {
        return floors;
    }

    /**
     * @return the box around the outlines of all floors.
     */
    public MPLatLngBounds getBounds() {
        MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
        for (MPFloor floor : floors) {
            for (MPLatLng point : floor.getOutline()) {
                builder.include(point);
            }
        }
        return builder.build();
    }
}
