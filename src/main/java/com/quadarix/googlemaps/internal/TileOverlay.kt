package com.quadarix.googlemaps.internal

import com.quadarix.core.models.MPITileOverlay

class TileOverlay internal constructor(private val tileOverlay: com.google.android.gms.maps.model.TileOverlay) :
    MPITileOverlay {
    override fun clearTileCache() {
        tileOverlay.clearTileCache()
    }

    /**
     * Two wrappers are equal when they wrap the same Google overlay, and hashCode delegates to
     * that overlay too.
     */
    override fun equals(other: Any?): Boolean {
        return other is TileOverlay && tileOverlay == other.tileOverlay
    }

    override fun hashCode(): Int {
        return tileOverlay.hashCode()
    }

    override fun isVisible(): Boolean {
        return tileOverlay.isVisible
    }

    override fun remove() {
        tileOverlay.remove()
    }

    override fun setVisible(visible: Boolean) {
        tileOverlay.isVisible = visible
    }
}
