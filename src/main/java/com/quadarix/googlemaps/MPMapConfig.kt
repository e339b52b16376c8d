package com.quadarix.googlemaps

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.MPSelectionMode
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.googlemaps.internal.MapProvider

/**
 * This class is used to configure the MapProvider used by QuadaRix.
 */
open class MPMapConfig : MPIMapConfig() {

    /**
     * The Builder used for creating a complete instance of MPMapConfig.
     *
     * @param context                       The `Context` in which your map might be shown.
     * @param googleMap                     A reference to the actual `GoogleMap` instance.
     * @param googleAPIKey                  The Google API key handed to the map provider.
     * @param mapView                       The `View` containing your map.
     * @param useDefaultQuadaRixStyle    Whether the default QuadaRix style is used.
     */
    class Builder(
        context: Context,
        private val googleMap: GoogleMap,
        googleAPIKey: String,
        mapView: View,
        private val useDefaultQuadaRixStyle: Boolean = true
    ) : MPIMapConfig.Builder(context, mapView) {

        /**
         * The key is kept only to be handed to MapProvider when the provider is built.
         */
        private val apiKey = googleAPIKey

        /**
         * Activity overload with the same defaults; it upcasts to Context and delegates, so both
         * constructors build identical providers.
         */
        constructor(activity: Activity, googleMap: GoogleMap, googleAPIKey: String, mapView: View, useDefaultQuadaRixStyle: Boolean = true) : this(activity as Context, googleMap, googleAPIKey, mapView, useDefaultQuadaRixStyle)

        /**
         * Each call creates a new MapProvider from the Google map, the key, the builder's context
         * and the style flag.
         */
        override fun buildProvider(): MPIMapProvider {
            return MapProvider(googleMap, apiKey, mContext, useDefaultQuadaRixStyle)
        }

        /**
         * The provider is built and stored in mMap first, then iBuild fills a fresh MPMapConfig.
         * The cast only succeeds if iBuild returns an MPMapConfig.
         */
        override fun build(): MPMapConfig {
            mMap = buildProvider()
            return iBuild(MPMapConfig()) as MPMapConfig
        }

        /**
         * Setter overrides cast the base result to Builder so chained calls keep this type. The
         * cast holds only while the base setter returns this builder.
         */
        override fun setClusterIconAdapter(imageAdapter: MPClusterIconAdapter) = super.setClusterIconAdapter(imageAdapter) as Builder

        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface?) = super.setFloorSelector(customFloorSelector) as Builder

        /**
         * Sets a custom adapter used to generate information window content for POI.
         *
         * @param adapter An instance of an object, implementing the IInfoWindowAdapter interface.
         *
         * @return A Builder Instance.
         */
        override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter) = super.setInfoWindowAdapter(adapter) as Builder

        /**
         * Set the font used for map labels.
         * @param typeface The Typeface applied to all labels.
         */
        override fun setMapFont(typeface: Typeface): MPIMapConfig.Builder = super.setMapFont(typeface)

        /**
         * Set the font used for map labels.
         * @param typeface The Typeface to style all labels with.
         * @param color The color string to use as text color for all labels.
         * @param showHalo Whether to add a contrasting color behind the labels to improve readability.
         */
        @Deprecated(message = "since 4.3.0", replaceWith = ReplaceWith("setMapLabelFont(typeface)", "com.quadarix.googlemaps.MPMapConfig.Builder"))
        override fun setMapLabelFont(typeface: Typeface, color: String, showHalo: Boolean) = super.setMapLabelFont(typeface, color, showHalo) as Builder

        /**
         * Set size of the Google map label font.
         *
         * @param textSize The size of the label font.
         *
         * @deprecated since 4.3.0
         */
        @Deprecated(message = "since 4.3.0")
        override fun setMapLabelTextSize(textSize: Int): Builder = super.setMapLabelTextSize(textSize) as Builder

        /**
         * Defines the selection mode used by the underlying floor selector control, if that control supports it.
         *
         * @param mode The mode to use
         * @return The {@link Builder}
         */
        override fun setFloorSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder = super.setFloorSelectionMode(mode)

        /**
         * The declared return type is the base builder, so calls chained after this one see
         * MPIMapConfig.Builder even though the object is this Builder.
         */
        override fun setBuildingSelectionMode(mode: MPSelectionMode): MPIMapConfig.Builder = super.setBuildingSelectionMode(mode)

        /**
         * Sets whether the internal floor selector is shown.
         *
         * @param show Whether to show the floor selector widget on the map.
         */
        override fun setShowFloorSelector(show: Boolean) = super.setShowFloorSelector(show) as Builder

        /**
         * Sets whether the info window is shown when a location is clicked.
         *
         * @param show Set to true to show the info window on location click.
         *
         * @return The {@link Builder}
         */
        override fun setShowInfoWindowOnLocationClicked(show: Boolean) = super.setShowInfoWindowOnLocationClicked(show) as Builder

        /**
         * Sets whether the user's position is shown on the map.
         *
         * @param show A boolean value indicating whether to show the user's position.
         *
         * @return The {@link Builder}
         */
        override fun setShowUserPosition(show: Boolean) = super.setShowUserPosition(show) as Builder

        /**
         * Use this to enable a smoother FADE-IN when tiles are loaded.
         * @param enableFadeIn if true the tiles will fade-in
         *
         * @return The {@link Builder}
         */
        override fun setTileFadeInEnabled(enableFadeIn: Boolean) = super.setTileFadeInEnabled(enableFadeIn) as Builder

        /**
         * Set the index of the initial floor.
         *
         * @param initialFloorIndex The initial floor to load, identified by the index.
         * @return The {@link Builder}
         */
        override fun setInitialFloorIndex(initialFloorIndex: Int?): MPIMapConfig.Builder = super.setInitialFloorIndex(initialFloorIndex)
    }
}
