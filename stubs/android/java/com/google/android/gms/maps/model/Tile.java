// Stand-in for Google Play services' Maps SDK (not served here): one map tile's image bytes (its size in pixels is not kept).
package com.google.android.gms.maps.model;

public final class Tile {
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
