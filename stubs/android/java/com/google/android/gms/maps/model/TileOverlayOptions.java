// Stand-in for Google Play services' Maps SDK (not served here): the settings a tile overlay is added with; only the tile provider, the one setting the app gives.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
