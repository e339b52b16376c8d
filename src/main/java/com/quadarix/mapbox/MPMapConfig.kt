package com.quadarix.mapbox

import android.app.Activity
import android.graphics.Typeface
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.MPSelectionMode
import com.quadarix.core.models.IInfoWindowAdapter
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
     * @param useDefaultStyle   Whether the provider loads the default style; otherwise it waits for the app's style.
     */
    class Builder(
        activity: Activity,
        private val mapboxMap: MapboxMap,
        mapView: MapView,
        private val apiKey: String,
        private val useDefaultStyle: Boolean = true
    ) : MPIMapConfig.Builder(activity, mapView) {

        override fun buildProvider(): MPIMapProvider = MapProvider(mapboxMap, mMapView, apiKey, useDefaultStyle)

        override fun build(): MPMapConfig {
            mMap = buildProvider()
            return iBuild(MPMapConfig()) as MPMapConfig
        }

        override fun setClusterIconAdapter(imageAdapter: MPClusterIconAdapter) = super.setClusterIconAdapter(imageAdapter) as Builder

        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface?) = super.setFloorSelector(customFloorSelector) as Builder

        override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter) = super.setInfoWindowAdapter(adapter) as Builder

        override fun setMapFont(typeface: Typeface): MPIMapConfig.Builder = super.setMapFont(typeface) as Builder

        @Deprecated(message = "since 4.3.0", replaceWith = ReplaceWith("setMapLabelFont(typeface)", "com.quadarix.mapbox.MPMapConfig.Builder"))
        override fun setMapLabelFont(typeface: Typeface, color: String, showHalo: Boolean) = super.setMapLabelFont(typeface, color, showHalo) as Builder

        @Deprecated(message = "since 4.3.0")
        override fun setMapLabelTextSize(textSize: Int): Builder = super.setMapLabelTextSize(textSize) as Builder

        override fun setFloorSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder = super.setFloorSelectionMode(mode) as Builder

        override fun setBuildingSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder = super.setBuildingSelectionMode(mode) as Builder

        override fun setShowFloorSelector(show: Boolean) = super.setShowFloorSelector(show) as Builder

        override fun setShowInfoWindowOnLocationClicked(show: Boolean) = super.setShowInfoWindowOnLocationClicked(show) as Builder

        override fun setShowUserPosition(show: Boolean) = super.setShowUserPosition(show) as Builder

        override fun setTileFadeInEnabled(enableFadeIn: Boolean) = super.setTileFadeInEnabled(enableFadeIn) as Builder

        override fun setInitialFloorIndex(initialFloorIndex: Int?): MPIMapConfig.Builder = super.setInitialFloorIndex(initialFloorIndex) as Builder
    }
}
