// Stand-in for the Mapbox Maps SDK (not served here): a style source holding a GeoJSON feature collection.
package com.mapbox.maps.extension.style.sources.generated;

import com.mapbox.geojson.FeatureCollection;

/**
 * Keeps the last feature collection given and serialises it on each getData call; unlike the SDK,
 * nothing is passed to any map.
 */
public final class GeoJsonSource {
    private final String sourceId;
    private FeatureCollection featureCollection;

    private GeoJsonSource(String sourceId, FeatureCollection featureCollection) {
        this.sourceId = sourceId;
        this.featureCollection = featureCollection;
    }

    public String getSourceId() {
        return sourceId;
    }

    public GeoJsonSource featureCollection(FeatureCollection featureCollection) {
        this.featureCollection = featureCollection;
        return this;
    }

    public String getData() {
        return featureCollection == null ? null : featureCollection.toJson();
    }

    public static final class Builder {
        private final String sourceId;
        private FeatureCollection featureCollection;

        public Builder(String sourceId) {
            this.sourceId = sourceId;
        }

        public Builder featureCollection(FeatureCollection featureCollection) {
            this.featureCollection = featureCollection;
            return this;
        }

        public GeoJsonSource build() {
            return new GeoJsonSource(sourceId, featureCollection);
        }
    }
}
