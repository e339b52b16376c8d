/*
 * Turns SDK tiles and tile overlay options into their Google Maps counterparts.
 */
package com.quadarix.googlemaps.converters.internal

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.quadarix.core.models.MPTile
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.internal.TileProvider

object TileConverter {
    fun toTile(tile: MPTile) = Tile(tile.width, tile.height, tile.data)
}

object TileOverlayOptionsConverter {
    /**
     * Only the tile provider is carried over, wrapped in TileProvider, and every other Google
     * overlay setting keeps its default.
     */
    fun toTileOverlayOptions(options: MPTileOverlayOptions): TileOverlayOptions = TileOverlayOptions()
        .tileProvider(TileProvider(options.tileProvider))
}
