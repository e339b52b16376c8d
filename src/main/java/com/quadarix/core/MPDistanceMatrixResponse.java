/*
 * Holds a distance matrix result as final references to lists supplied by the caller: each row
 * stands for one origin, and each element in a row stands for one destination, with a status
 * string and a distance. The lists are kept exactly as passed in, so whoever built the response
 * shares them.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Distances from each origin (row) to each destination (element).
 */
public class MPDistanceMatrixResponse {
    private final List<Row> rows;

    public MPDistanceMatrixResponse(List<Row> rows) {
        this.rows = rows;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        private final List<Element> elements;

        public Row(List<Element> elements) {
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String status;
        private final MPRouteProperty distance;

        public Element(String status, MPRouteProperty distance) {
            this.status = status;
            this.distance = distance;
        }

        public String getStatus() {
            return status;
        }

        public MPRouteProperty getDistance() {
            return distance;
        }
    }
}
