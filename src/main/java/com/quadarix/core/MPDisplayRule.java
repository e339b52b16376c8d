/*
 * Holds a fixed icon and optional polygon stroke and fill styles; each style stays null until it
 * is set.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

/**
 * How an item such as the user's position is shown: its icon and the style of its polygon.
 */
public class MPDisplayRule {
    /**
     * Final, so getIconAsync always hands out the bitmap given at construction.
     */
    private final Bitmap icon;
    private Double polygonStrokeWidth;
    private String polygonStrokeColor;
    private Float polygonStrokeOpacity;
    private String polygonFillColor;
    private Float polygonFillOpacity;

    public interface OnIconReadyListener {
        void onIconReady(Bitmap icon, MIError error);
    }

    public MPDisplayRule(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Answers on the main thread after this call has returned.
     */
    public void getIconAsync(OnIconReadyListener listener) {
        // Always posts, even with the icon already at hand, so the listener never runs inside this
        // call; the error is always null.
        LoaderTask.onMain(() -> listener.onIconReady(icon, null));
    }

    public boolean isIconVisible() {
        // Reports the icon as visible whatever it is, even when it is null.
        return true;
    }

    public Double getPolygonStrokeWidth() {
        return polygonStrokeWidth;
    }

    public void setPolygonStrokeWidth(Double polygonStrokeWidth) {
        this.polygonStrokeWidth = polygonStrokeWidth;
    }

    public String getPolygonStrokeColor() {
        return polygonStrokeColor;
    }

    public void setPolygonStrokeColor(String polygonStrokeColor) {
        this.polygonStrokeColor = polygonStrokeColor;
    }

    public Float getPolygonStrokeOpacity() {
        return polygonStrokeOpacity;
    }

    public void setPolygonStrokeOpacity(Float polygonStrokeOpacity) {
        this.polygonStrokeOpacity = polygonStrokeOpacity;
    }

    public String getPolygonFillColor() {
        return polygonFillColor;
    }

    public void setPolygonFillColor(String polygonFillColor) {
        this.polygonFillColor = polygonFillColor;
    }

    public Float getPolygonFillOpacity() {
        return polygonFillOpacity;
    }

    public void setPolygonFillOpacity(Float polygonFillOpacity) {
        this.polygonFillOpacity = polygonFillOpacity;
    }
}
