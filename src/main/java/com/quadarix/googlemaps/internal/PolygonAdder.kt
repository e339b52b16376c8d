package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.PolygonOptions

/** Adds a polygon to [map] and stores it in the view state's polygon list. */
internal class PolygonAdder(
    private val state: ViewState,
    private val map: GoogleMap,
    private val options: PolygonOptions
) {
    fun execute() {
        // Polygons are appended, so each call adds to the state's list instead of replacing it.
        state.polygons.add(map.addPolygon(options))
    }
}
