package com.quadarix.core.models;

import com.quadarix.core.MPTileProvider;

/**
 * A tile layer to add to the map.
 */
public class MPTileOverlayOptions {
    private MPTileProvider tileProvider;

    public MPTileOverlayOptions tileProvider(MPTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public MPTileProvider getTileProvider() {
        return tileProvider;
    }
}
