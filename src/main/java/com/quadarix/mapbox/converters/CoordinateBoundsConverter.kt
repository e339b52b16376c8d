/*
 * Builds Mapbox coordinate bounds from SDK bounds, converting each corner through PointConverter.
 */
package com.quadarix.mapbox.converters

import com.mapbox.maps.CoordinateBounds
import com.quadarix.core.models.MPLatLngBounds

object CoordinateBoundsConverter {
    @JvmStatic
    fun toCoordinateBounds(bounds: MPLatLngBounds) =
        CoordinateBounds(PointConverter.toPoint(bounds.southWest), PointConverter.toPoint(bounds.northEast))
}
