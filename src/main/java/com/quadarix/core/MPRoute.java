package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A route of legs (one per stop), each of steps, as the Google Directions API gives it.
 */
public class MPRoute {
    private List<Leg> legs;

    public List<Leg> getLegs() {
        return legs;
    }

    public static class Leg {
        private MPRouteProperty distance;
        private List<Step> steps;

        public MPRouteProperty getDistance() {
            return distance;
        }

        public List<Step> getSteps() {
            return steps;
        }
    }

    public static class Step {
        private Polyline polyline;
        private transient List<MPPoint> geometry;

        public List<MPPoint> getGeometry() {
            return geometry;
        }

        /**
         * Sets the geometry to the points of the step's encoded polyline.
         */
        public void replaceGeometryWithPolyline() {
            if (polyline != null && polyline.points != null) {
                geometry = decode(polyline.points);
            }
        }
    }

    static class Polyline {
        String points;
    }

    /**
     * Decodes Google's encoded polyline format (1e-5 degree steps, zig-zag varints of 5-bit chunks).
     */
    static List<MPPoint> decode(String encoded) {
        List<MPPoint> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new MPPoint(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
