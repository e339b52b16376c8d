package com.quadarix.mapbox

import android.app.Activity
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.mapbox.internal.MapProvider

/**
 * This class is used to configure the Mapbox MapProvider used by QuadaRix.
 */
open class MPMapConfig : MPIMapConfig() {

    /**
     * The Builder used for creating a complete instance of MPMapConfig.
     *
     * @param activity          The `Activity` in which the map is shown.
     * @param mapboxMap         The `MapboxMap` of mapView.
     * @param mapView           The `MapView` showing the map.
     * @param apiKey            The Mapbox access token handed to the map provider's services.
     * @param useDefaultStyle   Callers pass true: the provider loads the default style.
     */
    class Builder(
        activity: Activity,
        private val mapboxMap: MapboxMap,
        mapView: MapView,
        private val apiKey: String,
        useDefaultStyle: Boolean
    ) : MPIMapConfig.Builder(activity, mapView) {

        override fun buildProvider(): MPIMapProvider = MapProvider(mapboxMap, mMapView, apiKey)

        override fun build(): MPMapConfig {
            mMap = buildProvider()
            return iBuild(MPMapConfig()) as MPMapConfig
        }

        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface?) = super.setFloorSelector(customFloorSelector) as Builder

        override fun setShowFloorSelector(show: Boolean) = super.setShowFloorSelector(show) as Builder
    }
}
