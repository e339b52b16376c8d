/*
 * Immutable coordinate with value equality, so instances can serve as map keys and set members.
 */
package com.quadarix.core.models;

/**
 * A geographical coordinate: latitude and longitude in degrees.
 */
public class MPLatLng {
    private final double lat;
    private final double lng;

    public MPLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MPLatLng)) {
            return false;
        }
        MPLatLng other = (MPLatLng) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, matching
        // Double.hashCode, so equal points hash equally.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(lat) * 31 + Double.hashCode(lng);
    }
}
