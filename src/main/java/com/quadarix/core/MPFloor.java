package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * A floor of a venue: its index, name and outline polygon.
 */
public class MPFloor {
    private int index;
    private String name;
    private List<MPLatLng> outline;

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public List<MPLatLng> getOutline() {
        return outline;
    }
}
