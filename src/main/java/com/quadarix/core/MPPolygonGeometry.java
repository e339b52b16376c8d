/*
 * Keeps a polygon as a list of rings and estimates its area in square metres: the first ring's
 * area minus the area of each further ring. Each ring is measured with the shoelace formula after
 * being projected onto a flat plane at its first point. getGmsPath returns the stored rings as
 * they are, and equality compares those rings.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * A polygon: the first ring is its outline, any further rings are holes.
 */
public class MPPolygonGeometry extends MPGeometry {
    private final List<List<MPLatLng>> rings;

    public MPPolygonGeometry(List<List<MPLatLng>> rings) {
        this.rings = rings;
    }

    public List<List<MPLatLng>> getGmsPath() {
        return rings;
    }

    /**
     * The outline's area less the holes', each ring projected onto a plane at its first point.
     */
    @Override
    public float getArea() {
        double area = 0;
        for (int i = 0; i < rings.size(); i++) {
            double ringArea = ringArea(rings.get(i));
            // Holes are subtracted whatever their winding direction, because ringArea never
            // returns a negative value.
            area += i == 0 ? ringArea : -ringArea;
        }
        return (float) area;
    }

    private static double ringArea(List<MPLatLng> ring) {
        // Each ring needs at least one point, since an empty list makes get(0) throw.
        MPLatLng origin = ring.get(0);
        // Longitude differences are scaled by the cosine of the origin's latitude, so east-west
        // extents shrink away from the equator.
        double cos = Math.cos(Math.toRadians(origin.getLat()));
        double sum = 0;
        for (int i = 0; i < ring.size(); i++) {
            MPLatLng a = ring.get(i);
            // The modulo pairs the last point with the first, which closes the ring. A ring that
            // already repeats its first point only adds a zero term.
            MPLatLng b = ring.get((i + 1) % ring.size());
            double ax = Math.toRadians(a.getLng() - origin.getLng()) * cos;
            double ay = Math.toRadians(a.getLat() - origin.getLat());
            double bx = Math.toRadians(b.getLng() - origin.getLng()) * cos;
            double by = Math.toRadians(b.getLat() - origin.getLat());
            sum += ax * by - bx * ay;
        }
        // Taking the absolute value makes the result the same for clockwise and counter-clockwise
        // rings.
        return Math.abs(sum) / 2 * MPPoint.EARTH_RADIUS * MPPoint.EARTH_RADIUS;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MPPolygonGeometry && rings.equals(((MPPolygonGeometry) o).rings);
    }

    @Override
    public int hashCode() {
        return rings.hashCode();
    }
}
