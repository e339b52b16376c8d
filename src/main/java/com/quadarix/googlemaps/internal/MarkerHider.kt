/*
 * Hides a marker; as a (Marker) -> Unit it can be passed as a marker action.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker

/**
 * Makes a [Marker] hidden.
 */
internal object MarkerHider : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        // The marker is kept, only not drawn.
        marker.isVisible = false
    }
}
