// Stand-in for Google Play services' Maps SDK (not served here): a tile overlay kept in its GoogleMap's list; nothing is drawn, so no tile is cached.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
    }

    /** Stand-in accessor: the provider to ask for tiles. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void clearTileCache() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        map.getTileOverlays().remove(this);
    }
}
