/*
 * Converts between Mapbox GeoJSON points and MPLatLng; Mapbox takes longitude first, so fromLngLat
 * gets lng before lat.
 */
package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.quadarix.core.models.MPLatLng

fun Point.toMPLatLng(): MPLatLng = MPLatLng(latitude(), longitude())

object PointConverter {
    @JvmStatic
    fun toPoint(latLng: MPLatLng): Point = Point.fromLngLat(latLng.lng, latLng.lat)
}
