/*
 * Draws the user's position on a GoogleMap as a flat marker with an accuracy circle. The first
 * update with a usable coordinate creates both overlays, either right away or, when the display
 * rule shows an icon, after the icon loads. Later updates move, resize and rotate them.
 * markerCreated is the shared flag: it stops creation from running twice, and destroy resets it so
 * a pending icon callback adds nothing and the next update builds fresh overlays.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.googlemaps.converters.toLatLng

internal class PositionPresenter(mMap: GoogleMap) : MPIPositionPresenter {
    /**
     * Set by update before createOverlays reads it, so createOverlays never sees it uninitialized.
     */
    lateinit var mCurrentPosition: MPPositionResultInterface

    private val googleMap: GoogleMap = mMap

    private var marker: Marker? = null

    private var accuracyCircle: Circle? = null

    private var markerCreated = false

    /**
     * Controls both the circle's visibility changes and its radius updates.
     */
    private var showAccuracyCircle = true

    private var displayRule: MPDisplayRule? = null

    /**
     * The tag is cleared before the marker is removed. An icon that is still loading adds no
     * overlays afterwards.
     */
    override fun destroy() {
        marker?.tag = null
        marker?.remove()
        marker = null
        accuracyCircle?.remove()
        markerCreated = false
    }

    /**
     * Reports false while no marker exists, for example before the first position or while the
     * icon is loading.
     */
    override val isVisible: Boolean
        get() = safeAccess(marker)?.isVisible ?: false

    override fun setMarkerOpacity(opacity: Float) {
        safeApply(marker) { alpha = opacity }
    }

    /**
     * When showAccuracyCircle is false the circle is left alone, so it keeps the hidden state it
     * was created with.
     */
    override fun setVisible(visible: Boolean) {
        safeAccess(marker)?.isVisible = visible
        if (showAccuracyCircle) {
            accuracyCircle?.isVisible = visible
        }
    }

    override fun update(newPosition: MPPositionResultInterface?, visibility: Boolean, opacity: Float) {
        // A null position skips all movement, but visibility and opacity below are still applied
        // to any existing overlays.
        if (newPosition != null) {
            mCurrentPosition = newPosition
            // Creation does nothing when the position has no coordinate, so markerCreated stays
            // false and the next update tries again.
            if (!markerCreated) {
                createOverlays(visibility, opacity)
            }
            val coords = newPosition.point?.latLng?.toLatLng()
            if (coords != null) {
                marker?.let {
                    safeApply(it) { position = coords }
                }
                accuracyCircle?.center = coords
            }

            if (showAccuracyCircle) {
                // Google Maps measures the radius in metres, so an accuracy of 12.5 gives a 12.5 m
                // circle.
                accuracyCircle?.radius = newPosition.accuracy.toDouble()
            }
            // The rotation changes only when a bearing is reported, so otherwise the marker keeps
            // its last heading.
            if (newPosition.hasBearing()) {
                marker?.let {
                    safeApply(it) { rotation = newPosition.bearing }
                }
            }
        }

        setVisible(visibility)

        setMarkerOpacity(opacity)
    }

    override fun updateDisplayRule(displayRule: MPDisplayRule?) {
        // A null rule is ignored and the stored rule stays in effect.
        if (displayRule == null) {
            return
        }
        this.displayRule = displayRule

        if (markerCreated) {

            // Each style value is null when there is no circle or the circle already has that
            // value, so only changes are written. If the stroke width is 2f and the rule says 3,
            // then 3f is applied; if the rule says 2, the result is null and nothing is written.
            val circleStrokeWidth =
                accuracyCircle?.let { circle ->
                    if (circle.strokeWidth == displayRule.polygonStrokeWidth?.toFloat()) {
                        null
                    } else {
                        displayRule.polygonStrokeWidth?.toFloat()
                    }
                }

            val circleStrokeColor =
                accuracyCircle?.let { circle ->
                    if (circle.strokeColor == Utils.convertColorInt(
                            displayRule.polygonStrokeColor,
                            displayRule.polygonStrokeOpacity
                        )
                    ) {
                        null
                    } else {
                        Utils.convertColorInt(displayRule.polygonStrokeColor, displayRule.polygonStrokeOpacity)
                    }
                }

            val circleFillColor =
                accuracyCircle?.let {
                    if (it.fillColor == Utils.convertColorInt(
                            displayRule.polygonFillColor,
                            displayRule.polygonFillOpacity
                        )
                    ) {
                        null
                    } else {
                        Utils.convertColorInt(displayRule.polygonFillColor, displayRule.polygonFillOpacity)
                    }
                }

            // The icon and the circle restyle are applied together, and only when the icon loads
            // without error; on failure the circle keeps its old style too.
            displayRule.getIconAsync { bitmap, error ->
                if (bitmap != null && error == null) {
                    safeApply(marker) { setIcon(BitmapDescriptorFactory.fromBitmap(bitmap)) }

                    circleStrokeWidth?.let { accuracyCircle?.strokeWidth = it }
                    circleStrokeColor?.let { accuracyCircle?.strokeColor = it }
                    circleFillColor?.let { accuracyCircle?.fillColor = it }
                }
            }
        }
    }

    private fun createOverlays(visibility: Boolean, alpha: Float) {
        // Without a coordinate nothing is created and markerCreated stays unchanged.
        val coords = mCurrentPosition.point?.latLng?.toLatLng()
        if (coords != null) {
            val displayRule = displayRule

            val markerOptions = MarkerOptions()
                .position(coords)
                .zIndex(43000f)
                .flat(true)
                .visible(visibility)
                .alpha(alpha)
                .anchor(0.5f, 0.5f)

            val circleOptions = CircleOptions()
                .center(coords)
                .radius(mCurrentPosition.accuracy.toDouble())
                .visible(visibility && showAccuracyCircle)
                .zIndex(42000f)
            var createdManually = false
            var isIconVisible = false

            if (displayRule != null) {
                isIconVisible = displayRule.isIconVisible == true

                if (isIconVisible) {
                    // The overlays are added once the icon has loaded
                    displayRule.getIconAsync { bitmap, error ->
                        markerOptions.icon(bitmap?.let { BitmapDescriptorFactory.fromBitmap(bitmap) })
                        // The callback reads markerOptions and circleOptions as they are when it
                        // runs, and adds nothing if destroy has reset markerCreated by then; a
                        // null bitmap leaves the default marker icon.
                        if (markerCreated) {
                            marker = googleMap.addMarker(markerOptions)
                            marker?.tag = "-<MIBD>-"
                            accuracyCircle = googleMap.addCircle(circleOptions)
                        }
                    }
                } else {
                    // Without a visible icon the overlays are added synchronously below.
                    createdManually = true
                }

                displayRule.polygonStrokeWidth?.let { circleOptions.strokeWidth(it.toFloat()) }
                // The stroke colour needs both a colour and an opacity, while the fill needs only
                // a colour; either is skipped when the conversion returns null.
                if (displayRule.polygonStrokeColor != null && displayRule.polygonStrokeOpacity != null) {
                    val colour =
                        Utils.convertColorInt(displayRule.polygonStrokeColor, displayRule.polygonStrokeOpacity)
                    if (colour != null) {
                        circleOptions.strokeColor(colour)
                    }
                }

                if (displayRule.polygonFillColor != null) {
                    val colour =
                        Utils.convertColorInt(displayRule.polygonFillColor, displayRule.polygonFillOpacity)
                    if (colour != null) {
                        circleOptions.fillColor(colour)
                    }
                }
            } else {
                createdManually = true
            }

            if (createdManually) {
                marker = googleMap.addMarker(markerOptions)
                marker?.tag = "-<MIBD>-"
                accuracyCircle = googleMap.addCircle(circleOptions)
            }
            // Set even while the overlays still wait on the icon, so update never starts a second
            // creation.
            markerCreated = true
        }
    }
}
