/*
 * Describes one item for a map provider to draw. The id, anchor and geometry are fixed at
 * construction; the marker and 2D model bitmaps and the label styling can be changed later, and
 * PropertyData holds further mutable style values. PropertyData is an inner class, so its has*
 * checks read the enclosing model's current image, geometry and model bitmap. Equality and hash
 * codes use only the id, so two models with the same id match in sets and maps whatever else they
 * hold.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * What a map provider draws for one item: a marker (icon and label) at the anchor, the geometry's polygons and a
 * 2D model image. Models are equal when their ids are.
 */
public class MPViewModel {
    private final String id;
    private final MPPoint anchor;
    private final MPGeometry geometry;
    /**
     * Created together with the model, and getPropertyData always returns this same instance, so
     * callers edit it in place.
     */
    private final PropertyData propertyData = new PropertyData();
    private Bitmap image;
    private Bitmap model2DImage;
    /**
     * False until it is set; MapControl sets it from the config's halo setting.
     */
    private boolean showLabelHalo;
    private Typeface labelTypeface = Typeface.DEFAULT;

    public MPViewModel(String id, MPPoint anchor, MPGeometry geometry) {
        this.id = id;
        this.anchor = anchor;
        this.geometry = geometry;
    }

    public String getId() {
        return id;
    }

    public MPPoint getAnchor() {
        return anchor;
    }

    public MPGeometry getGeometry() {
        return geometry;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Always null in this class.
     */
    public String getIconId() {
        return null;
    }

    public Bitmap getModel2DImage() {
        return model2DImage;
    }

    public void setModel2DImage(Bitmap model2DImage) {
        this.model2DImage = model2DImage;
    }

    /**
     * Always false in this class.
     */
    public boolean isSelected() {
        return false;
    }

    public boolean isShowLabelHalo() {
        return showLabelHalo;
    }

    public void setShowLabelHalo(boolean showLabelHalo) {
        this.showLabelHalo = showLabelHalo;
    }

    public Typeface getLabelTypeface() {
        return labelTypeface;
    }

    public void setLabelTypeface(Typeface labelTypeface) {
        this.labelTypeface = labelTypeface;
    }

    @Override
    public boolean equals(Object o) {
        // The id must be non-null, because equals and hashCode call methods on it.
        return o instanceof MPViewModel && id.equals(((MPViewModel) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * How the model is styled. Colours are "#RRGGBB" strings, opacities 0..1.
     */
    public class PropertyData {
        public String label;
        public String formattedLabel;
        /**
         * These defaults stay unless a caller overwrites the public fields. MapControl, for
         * example, sets label and labelTextColor, and also labelTextSize when the config has one.
         */
        public int labelTextSize = 12;
        public String labelTextColor = "#000000";
        public float labelOpacity = 1f;
        public double iconOpacity = 1;
        public boolean visible = true;
        public boolean markerClickable = true;
        public boolean selectable = true;
        public boolean hasCollision = true;
        public boolean polygonVisible = true;
        public String fillColor = "#3071D9";
        public double fillOpacity = 0.5;
        public String strokeColor = "#3071D9";
        public double strokeOpacity = 1;
        public double strokeWidth = 2;
        public String locationType;
        public Integer legIndex;
        public String model2DImageId;
        public boolean model2DVisible = true;
        public double model2DBearing;
        public double model2DWidthMeters;
        public double model2DHeightMeters;

        /**
         * True only when the enclosing model has an image bitmap; a label alone does not count.
         */
        public boolean hasMarker() {
            return image != null;
        }

        public boolean hasPolygon() {
            // Only polygon and multipolygon geometries count, so a model whose geometry is an
            // MPPoint gives false.
            return geometry instanceof MPPolygonGeometry || geometry instanceof MPMultiPolygonGeometry;
        }

        public boolean has2DModel() {
            return model2DImage != null;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isMarkerClickable() {
            return markerClickable;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public boolean isPolygonVisible() {
            return polygonVisible;
        }

        /**
         * Reads the model2DVisible flag, not has2DModel, so this can be true while there is no
         * bitmap.
         */
        public boolean isModel2DVisibility() {
            return model2DVisible;
        }
    }
}
