package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPPoint
import com.quadarix.googlemaps.converters.toLatLng

/**
 * Positions a [Marker] according to a [MPPoint] anchor: sets coordinates +
 * z-index (floor index).
 */
internal class MarkerPositioner(
    private val anchor: MPPoint

) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.setPosition(anchor.latLng.toLatLng())
        // The floor index becomes the z-index, so higher floors draw above lower ones. For
        // example, floor 2 gives 2.0.
        marker.zIndex = anchor.floorIndex.toFloat()
    }
}
