/*
 * Stores a latitude, longitude and floor index as an immutable geometry with zero area, and
 * computes great-circle distance and initial bearing on a sphere. Equality includes the floor, so
 * the same coordinates on two different floors are not equal.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * A coordinate on a floor.
 */
public class MPPoint extends MPGeometry {
    /**
     * Sphere radius in metres behind every distance and area result here, in MPPolygonGeometry and
     * in MPFastSphericalUtils.
     */
    static final double EARTH_RADIUS = 6371009;

    private final double lat;
    private final double lng;
    private final int floorIndex;

    public MPPoint(double lat, double lng) {
        // A point made without a floor is on floor 0.
        this(lat, lng, 0);
    }

    public MPPoint(double lat, double lng, int floorIndex) {
        this.lat = lat;
        this.lng = lng;
        this.floorIndex = floorIndex;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public MPLatLng getLatLng() {
        return new MPLatLng(lat, lng);
    }

    @Override
    public float getArea() {
        return 0;
    }

    /**
     * Great-circle distance in metres.
     */
    public double distanceTo(MPPoint other) {
        double dLat = Math.toRadians(other.lat - lat);
        double dLng = Math.toRadians(other.lng - lng);
        // Haversine term. For points one degree of latitude apart on the same meridian, h =
        // sin²(0.5°) ≈ 7.6e-5, and the result is 2·R·asin(0.008727) ≈ 111,195 m.
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        // Clamping h to 1 keeps asin defined when rounding pushes h just above 1 for nearly
        // antipodal points; without it the result would be NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /**
     * Initial heading towards other, in degrees clockwise from north (-180..180).
     */
    public double angleBetween(MPPoint other) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(other.lat);
        double dLng = Math.toRadians(other.lng - lng);
        // atan2 takes the east component first and the north component second, so due north gives
        // 0, due east 90, and due west -90.
        return Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MPPoint)) {
            return false;
        }
        MPPoint other = (MPPoint) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Double.hashCode below.
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0 && floorIndex == other.floorIndex;
    }

    @Override
    public int hashCode() {
        return (Double.hashCode(lat) * 31 + Double.hashCode(lng)) * 31 + floorIndex;
    }
}
