/*
 * Adapts an MPTileProvider to the Google Maps TileProvider interface. Each requested tile is
 * fetched and converted, and a missing tile returns NO_TILE, so nothing is drawn there.
 */
package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Tile
import com.quadarix.core.MPTileProvider
import com.quadarix.googlemaps.converters.internal.TileConverter

class TileProvider internal constructor(private val mpTileProvider: MPTileProvider) :
    com.google.android.gms.maps.model.TileProvider {
    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        val mpTile = mpTileProvider.getTile(x, y, zoom)
        val tile = mpTile?.let { TileConverter.toTile(it) }
        return tile ?: com.google.android.gms.maps.model.TileProvider.NO_TILE
    }
}
