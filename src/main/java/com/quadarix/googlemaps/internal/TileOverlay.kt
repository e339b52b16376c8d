package com.quadarix.googlemaps.internal

import com.quadarix.core.models.MPITileOverlay

class TileOverlay internal constructor(private val tileOverlay: com.google.android.gms.maps.model.TileOverlay) :
    MPITileOverlay {
    override fun clearTileCache() {
        tileOverlay.clearTileCache()
    }

    /**
     * other is compared with the wrapped Google overlay, and hashCode delegates to that overlay
     * too.
     */
    override fun equals(other: Any?): Boolean {
        return tileOverlay == other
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
