/*
 * Converts between the SDK's coordinate, bounds and camera types and the Google Maps types, field
 * by field. The extension functions serve Kotlin callers. The objects with @JvmStatic offer the
 * same conversions as static methods for Java callers.
 */
package com.quadarix.googlemaps.converters

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds

fun MPLatLng.toLatLng() = LatLng(lat, lng)

fun LatLng.toMPLatLng() = MPLatLng(latitude, longitude)

fun List<MPLatLng>.toLatLngList() = map { it.toLatLng() }

/**
 * Bounds are rebuilt from the southwest and northeast corners, and Google's LatLngBounds
 * constructor rejects a southwest latitude above the northeast one.
 */
fun MPLatLngBounds.toLatLngBounds() = LatLngBounds(southWest.toLatLng(), northEast.toLatLng())

object LatLngBoundsConverter {
    @JvmStatic
    fun toLatLngBounds(bounds: MPLatLngBounds): LatLngBounds = bounds.toLatLngBounds()
}

/**
 * toCameraPosition copies the four values into a Google builder. toMPCameraPosition does the
 * reverse through MPCameraPosition.Builder, the only public way to create one outside its package.
 */
object CameraPositionConverter {
    @JvmStatic
    fun toCameraPosition(position: MPCameraPosition): CameraPosition = CameraPosition.Builder()
        .target(position.target.toLatLng())
        .zoom(position.zoom)
        .bearing(position.bearing)
        .tilt(position.tilt)
        .build()

    @JvmStatic
    fun toMPCameraPosition(position: CameraPosition): MPCameraPosition = MPCameraPosition.Builder()
        .setTarget(position.target.toMPLatLng())
        .setZoom(position.zoom)
        .setBearing(position.bearing)
        .setTilt(position.tilt)
        .build()
}
