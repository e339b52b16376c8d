package com.quadarix.googlemaps.internal

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

/**
 * Applies a pre-rasterized [Bitmap] to a [Marker] as its icon.
 */
internal class MarkerIconSetter(
    private val bitmap: Bitmap

) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        // A new descriptor is built on every call. Anchor and visibility are left unchanged.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }
}
