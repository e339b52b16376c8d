/*
 * Answers the SDK's camera queries from a GoogleMap by reading its current state on each call.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.quadarix.core.MPIProjection
import com.quadarix.core.models.MPCameraPosition
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.CameraPositionConverter

internal class CameraOperator(private val map: GoogleMap) : MPICameraOperator {
    /**
     * Makes a new MPProjection on every call, capturing the zoom and maximum zoom of that moment.
     */
    override fun getProjection(): MPIProjection = MPProjection(map.projection, map.cameraPosition.zoom, map.maxZoomLevel)

    override fun getPosition(): MPCameraPosition = CameraPositionConverter.toMPCameraPosition(map.cameraPosition)
}
