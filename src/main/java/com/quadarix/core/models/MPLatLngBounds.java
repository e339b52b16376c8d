package com.quadarix.core.models;

/**
 * <p>
 * Represents a simple bounding box, containing two geographical coordinates.
 * </p>
 * <p>
 * Instances can be constructed with a builder:<br>
 * {@code MPLatLngBounds bounds = new MPLatLngBounds.Builder()
            .include(new MPLatLng(45, 45))
            .include(new MPLatLng(50, 50))
            .build();}<br>
 * This will create a bounding box that will include both the North East and
 * South West coordinates.
 * </p>
 */
public class MPLatLngBounds {
    /**
     * Build this bounding box from its South West and North East coordinates. Can also be
     * created with the MPLatLngBounds.Builder object.
     */
    public MPLatLngBounds(MPLatLng southWest, MPLatLng northEast) {
        // The corners are stored as given, with no check that southWest is actually south-west of
        // northEast.
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public static class Builder {
        /**
         * The extremes start at opposite infinities, so the first include sets all four.
         * -MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double, not the
         * most negative.
         */
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        boolean hasCoordinates = false;

        /**
         * For example, including (45,45) and then (50,50) gives a south-west of (45,45) and a
         * north-east of (50,50).
         */
        public Builder include(MPLatLng coordinate) {
            maxLat = Math.max(maxLat, coordinate.getLat());
            minLat = Math.min(minLat, coordinate.getLat());
            maxLng = Math.max(maxLng, coordinate.getLng());
            minLng = Math.min(minLng, coordinate.getLng());
            hasCoordinates = true;
            return this;
        }

        public MPLatLngBounds build() {
            // This stops the starting extremes from ever becoming a bounds.
            if(!hasCoordinates) {
                throw new IllegalArgumentException("Cannot build bounds from no coordinates, include(MPLatLng) must be called atleast once");
            }
            return new MPLatLngBounds(new MPLatLng(minLat, minLng), new MPLatLng(maxLat, maxLng));
        }
    }

    MPLatLng southWest;
    MPLatLng northEast;

    /**
     * Check if this bounding box include a given coordinate.
     * @param coordinate The coordinate to check.
     * @return true if the coordinate is within the edges of the bounding box.
     */
    public boolean contains(MPLatLng coordinate) {
        // Edges count as inside. Longitudes are compared as plain numbers, so a box is assumed not
        // to wrap around the 180 degree line.
        return coordinate.getLat() <= northEast.getLat() && coordinate.getLat() >= southWest.getLat() && coordinate.getLng() <= northEast.getLng() && coordinate.getLng() >= southWest.getLng();
    }

    /**
     * Calculate the center of the bounding box.
     * @return The center coordinate of the bounding box.
     */
    public MPLatLng getCenter() {
        // This is a plain average. For example, (45,45) to (50,50) gives (47.5,47.5).
        return new MPLatLng((northEast.getLat() + southWest.getLat())/2, (northEast.getLng() + southWest.getLng())/2);
    }

    /**
     * Get the North East coordinate that was used to construct this bounding box.
     * @return The North East coordinate as given to the constructor.
     */
    public MPLatLng getNorthEast() {
        return northEast;
    }

    /**
     * Get the South West coordinate that was used to construct this bounding box.
     * @return The South West coordinate as given to the constructor.
     */
    public MPLatLng getSouthWest() {
        return southWest;
    }
}
