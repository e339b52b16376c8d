package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.GroundOverlayOptions

/** Adds a ground overlay to [map] and stores it in the view state, tagged with the view state id. */
internal class GroundOverlayAdder(
    private val state: ViewState,
    private val map: GoogleMap,
    private val options: GroundOverlayOptions
) {
    fun execute() {
        // Any earlier overlay reference in the state is replaced; only the latest is kept.
        state.groundOverlay = map.addGroundOverlay(options)
        // The tag carries the state id, so the overlay can be matched to its state.
        state.groundOverlay?.tag = state.id
    }
}
