/*
 * Holds a camera state that cannot change after creation. The constructor is package-private, so
 * code outside this package creates one through Builder, which collects the four values by chained
 * setters and hands them to the constructor in build.
 */
package com.quadarix.core.models;

/**
 * Where the camera looks: target, zoom, bearing and tilt (degrees).
 */
public class MPCameraPosition {
    private final MPLatLng target;
    private final float zoom;
    private final float bearing;
    private final float tilt;

    MPCameraPosition(MPLatLng target, float zoom, float bearing, float tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public MPLatLng getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    public float getBearing() {
        return bearing;
    }

    public float getTilt() {
        return tilt;
    }

    /**
     * Fields left unset keep Java defaults, a null target and zero zoom, bearing and tilt, so
     * build with no setters gives an all-zero position with no target.
     */
    public static class Builder {
        private MPLatLng target;
        private float zoom;
        private float bearing;
        private float tilt;

        public Builder setTarget(MPLatLng target) {
            this.target = target;
            return this;
        }

        public Builder setZoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder setBearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder setTilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        /**
         * Each call creates a new position from the current values, so one builder can make
         * several positions, and later setter calls leave those already built unchanged.
         */
        public MPCameraPosition build() {
            return new MPCameraPosition(target, zoom, bearing, tilt);
        }
    }
}
