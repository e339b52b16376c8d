/*
 * Adapts a Google Maps projection to the SDK's projection interface, converting between MPLatLng
 * and Google LatLng on every call. Zoom and maximum zoom are fixed at construction, so an instance
 * reports the camera as it was when made. CameraOperator builds a fresh one on each getProjection
 * call.
 */
package com.quadarix.googlemaps

import android.graphics.Point
import com.google.android.gms.maps.Projection
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toMPLatLng

/**
 * A Google projection with the camera's zoom and the map's maximum zoom at the time it was taken.
 */
class MPProjection(val projection: Projection, private val zoom: Float, private val maxZoom: Float) : MPIProjection {
    override fun fromScreenLocation(screenLocation: Point): MPLatLng = projection.fromScreenLocation(screenLocation).toMPLatLng()

    override fun toScreenLocation(geoCoord: MPLatLng): Point = projection.toScreenLocation(geoCoord.toLatLng())

    /**
     * Copies the four corners, then rebuilds the bounds from their southwest and northeast points
     * in SDK types.
     */
    override fun getVisibleRegion(): MPVisibleRegion {
        val region = projection.visibleRegion
        val bounds = region.latLngBounds
        return MPVisibleRegion(
            region.farLeft.toMPLatLng(), region.farRight.toMPLatLng(),
            region.nearLeft.toMPLatLng(), region.nearRight.toMPLatLng(),
            MPLatLngBounds(bounds.southwest.toMPLatLng(), bounds.northeast.toMPLatLng())
        )
    }

    override fun getZoom(): Float = zoom

    /**
     * Returns the same stored zoom as getZoom, because this adapter keeps no separate native
     * value.
     */
    override fun getNativeZoom(): Float = zoom

    override fun getMaxZoom(): Float = maxZoom
}
