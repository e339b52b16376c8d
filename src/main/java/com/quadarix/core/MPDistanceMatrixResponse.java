package com.quadarix.core;

import java.util.List;

/**
 * Distances and durations from each origin (row) to each destination (element).
 */
public class MPDistanceMatrixResponse {
    private final List<String> originAddresses;
    private final List<String> destinationAddresses;
    private final List<Row> rows;

    public MPDistanceMatrixResponse(List<String> originAddresses, List<String> destinationAddresses, List<Row> rows) {
        this.originAddresses = originAddresses;
        this.destinationAddresses = destinationAddresses;
        this.rows = rows;
    }

    public List<String> getOriginAddresses() {
        return originAddresses;
    }

    public List<String> getDestinationAddresses() {
        return destinationAddresses;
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
        private final MPRouteProperty duration;

        public Element(String status, MPRouteProperty distance, MPRouteProperty duration) {
            this.status = status;
            this.distance = distance;
            this.duration = duration;
        }

        public String getStatus() {
            return status;
        }

        public MPRouteProperty getDistance() {
            return distance;
        }

        public MPRouteProperty getDuration() {
            return duration;
        }
    }
}
