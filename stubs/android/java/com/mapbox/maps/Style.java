// Stand-in for the Mapbox Maps SDK (not served here): a loaded style, holding its GeoJSON sources by id; images added are not kept (nothing is drawn).
package com.mapbox.maps;

import android.graphics.Bitmap;

import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;

import java.util.HashMap;
import java.util.Map;

public final class Style {
    private final Map<String, GeoJsonSource> sources = new HashMap<>();

    public void addSource(GeoJsonSource source) {
        sources.put(source.getSourceId(), source);
    }

    public GeoJsonSource getSource(String sourceId) {
        return sources.get(sourceId);
    }

    public void removeStyleSource(String sourceId) {
        sources.remove(sourceId);
    }

    public void addImage(String imageId, Bitmap bitmap) {
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
