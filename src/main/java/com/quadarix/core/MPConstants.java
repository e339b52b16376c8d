package com.quadarix.core;

import android.util.Range;

public final class MPConstants {
    /**
     * z-index ranges of the map objects: an object's z-index is taken from the range's upper value less its area,
     * brought into [lower, 2 * lower).
     */
    public static final Range<Float> ZINDEX_RANGE_FOR_POLYGON_OVERLAYS = new Range<>(1000f, 100000f);
    public static final Range<Float> ZINDEX_RANGE_FOR_2D_MODELS = new Range<>(2000f, 100000f);
    public static final Range<Float> ZINDEX_RANGE_FOR_LOCATION_MARKERS = new Range<>(10000f, 100000f);

    private MPConstants() {
    }
}
