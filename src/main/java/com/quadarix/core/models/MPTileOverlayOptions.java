package com.quadarix.core.models;

import com.quadarix.core.MPTileProvider;

/**
 * A tile layer to add to the map.
 */
public class MPTileOverlayOptions {
    private MPTileProvider tileProvider;
    private float zIndex;
    private boolean visible = true;
    private boolean fadeIn = true;

    public MPTileOverlayOptions tileProvider(MPTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public MPTileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MPTileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MPTileOverlayOptions fadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public MPTileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }
}
