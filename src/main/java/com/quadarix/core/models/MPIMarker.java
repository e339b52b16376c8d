package com.quadarix.core.models;

/**
 * A marker on the map, as the provider hands it to listeners and info window adapters.
 */
public interface MPIMarker {
    /**
     * The id of the location the marker shows.
     */
    String getId();

    String getTitle();
}
