package com.quadarix.core;

import com.quadarix.core.models.MPTile;

/**
 * Serves map tiles; null where it has none.
 */
public interface MPTileProvider {
    MPTile getTile(int x, int y, int zoom);
}
