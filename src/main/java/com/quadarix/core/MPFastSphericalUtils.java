package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

/**
 * Distances and bearings on a plane tangent at a reference latitude: quick and close for short distances.
 */
public class MPFastSphericalUtils {
    private final double cosLat;

    public MPFastSphericalUtils(double referenceLat) {
        cosLat = Math.cos(Math.toRadians(referenceLat));
    }

    /**
     * Distance in metres.
     */
    public double distance(MPLatLng from, MPLatLng to) {
        double dx = Math.toRadians(to.getLng() - from.getLng()) * cosLat;
        double dy = Math.toRadians(to.getLat() - from.getLat());
        return Math.sqrt(dx * dx + dy * dy) * MPPoint.EARTH_RADIUS;
    }

    /**
     * Bearing in degrees clockwise from north (-180..180).
     */
    public double bearing(MPLatLng from, MPLatLng to) {
        double dx = Math.toRadians(to.getLng() - from.getLng()) * cosLat;
        double dy = Math.toRadians(to.getLat() - from.getLat());
        return Math.toDegrees(Math.atan2(dx, dy));
    }

    public static MPLatLng interpolate(MPLatLng from, MPLatLng to, double fraction) {
        return new MPLatLng(from.getLat() + (to.getLat() - from.getLat()) * fraction,
                from.getLng() + (to.getLng() - from.getLng()) * fraction);
    }
}
