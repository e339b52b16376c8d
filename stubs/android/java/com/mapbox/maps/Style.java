// Stand-in for the Mapbox Maps SDK (not served here): a loaded style, holding its GeoJSON sources by id.
package com.mapbox.maps;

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

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
