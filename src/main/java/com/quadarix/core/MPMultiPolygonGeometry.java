/*
 * Holds several polygons as nested coordinate lists and hands the geometry work to
 * MPPolygonGeometry. toMPPolygonGeometries wraps each polygon's rings in a new instance, and
 * getArea adds up their areas, holes already subtracted. Equality and hash codes compare the
 * nested lists, so identical coordinates in the same order make two instances equal.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Several polygons, each given as its rings (outline first, then holes).
 */
public class MPMultiPolygonGeometry extends MPGeometry {
    private final List<List<List<MPLatLng>>> polygons;

    public MPMultiPolygonGeometry(List<List<List<MPLatLng>>> polygons) {
        this.polygons = polygons;
    }

    public List<MPPolygonGeometry> toMPPolygonGeometries() {
        List<MPPolygonGeometry> list = new ArrayList<>();
        for (List<List<MPLatLng>> rings : polygons) {
            list.add(new MPPolygonGeometry(rings));
        }
        return list;
    }

    @Override
    public float getArea() {
        float area = 0;
        for (MPPolygonGeometry polygon : toMPPolygonGeometries()) {
            area += polygon.getArea();
        }
        return area;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MPMultiPolygonGeometry && polygons.equals(((MPMultiPolygonGeometry) o).polygons);
    }

    @Override
    public int hashCode() {
        return polygons.hashCode();
    }
}
