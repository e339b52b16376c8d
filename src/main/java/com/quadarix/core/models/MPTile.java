package com.quadarix.core.models;

/**
 * A map tile: its size in pixels and its encoded image (PNG or JPEG).
 */
public class MPTile {
    private final int width;
    private final int height;
    private final byte[] data;

    public MPTile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
