/*
 * Converts between geographic coordinates and pixel points of the map view, and reports the
 * visible region and zoom levels for the current camera.
 */
package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPVisibleRegion;

/**
 * Converts between coordinates and the map view's pixels.
 */
public interface MPIProjection {
    MPLatLng fromScreenLocation(Point screenLocation);

    Point toScreenLocation(MPLatLng geoCoord);

    MPVisibleRegion getVisibleRegion();

    float getZoom();

    float getNativeZoom();

    float getMaxZoom();
}
