/*
 * Answers the core's camera questions from a Mapbox map. getPosition copies the current
 * cameraState into an MPCameraPosition, and Projection converts between pixels of the given view
 * and coordinates using the map's own conversions. Nothing is cached, so every result reflects the
 * camera at the moment of the call.
 */
package com.quadarix.mapbox.internal

import android.graphics.Point
import android.view.View
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.core.models.MPVisibleRegion
import com.quadarix.mapbox.converters.PointConverter
import com.quadarix.mapbox.converters.toMPLatLng

internal class CameraOperator(private val map: MapboxMap, private val view: View) : MPICameraOperator {
    /**
     * A new Projection is made on each call, but every one reads the same map and view.
     */
    override fun getProjection(): MPIProjection = Projection(map, view)

    /**
     * Mapbox pitch becomes the tilt, and each value narrows from Double to Float.
     */
    override fun getPosition(): MPCameraPosition = map.cameraState.let {
        MPCameraPosition.Builder()
            .setTarget(it.center.toMPLatLng())
            .setZoom(it.zoom.toFloat())
            .setBearing(it.bearing.toFloat())
            .setTilt(it.pitch.toFloat())
            .build()
    }
}

/**
 * The map's live camera, read at each call.
 */
internal class Projection(private val map: MapboxMap, private val view: View) : MPIProjection {
    override fun fromScreenLocation(screenLocation: Point): MPLatLng =
        map.coordinateForPixel(ScreenCoordinate(screenLocation.x.toDouble(), screenLocation.y.toDouble())).toMPLatLng()

    /**
     * Pixel values are truncated toward zero by toInt, e.g. x 12.9 becomes 12.
     */
    override fun toScreenLocation(geoCoord: MPLatLng): Point =
        map.pixelForCoordinate(PointConverter.toPoint(geoCoord)).let { Point(it.x.toInt(), it.y.toInt()) }

    override fun getVisibleRegion(): MPVisibleRegion {
        // The corners are the view's top-left, top-right, bottom-left and bottom-right, and they
        // are passed on in that order.
        val corners = listOf(Point(0, 0), Point(view.width, 0), Point(0, view.height), Point(view.width, view.height))
            .map { fromScreenLocation(it) }
        // The bounds take in all four corners, so they still cover the view when the camera is
        // rotated or tilted.
        val bounds = MPLatLngBounds.Builder().apply { corners.forEach { include(it) } }.build()
        return MPVisibleRegion(corners[0], corners[1], corners[2], corners[3], bounds)
    }

    override fun getZoom(): Float = map.cameraState.zoom.toFloat()

    /**
     * This returns the same value as getZoom.
     */
    override fun getNativeZoom(): Float = getZoom()

    /**
     * This is the max zoom of the map's camera bounds options, not of the style.
     */
    override fun getMaxZoom(): Float = map.bounds.maxZoom.toFloat()
}
