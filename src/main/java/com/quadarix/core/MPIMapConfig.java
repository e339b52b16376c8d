/*
 * Carries the settings that MapControl is created from. A provider-specific subclass of Builder is
 * made with a context and a map view, and it takes settings through chained setters that each
 * return the builder. Its build method passes a new config to iBuild, which copies the provider,
 * the view and the settings into that config's private fields. Outside code can then only read
 * them through the getters.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPIMapProvider;

/**
 * What MapControl is created with: the map provider, its view, and the settings of the builder.
 */
public abstract class MPIMapConfig {
    private MPIMapProvider mapProvider;
    private View mapView;
    private MPFloorSelectorInterface floorSelector;
    private IInfoWindowAdapter infoWindowAdapter;
    private Typeface mapLabelFont;
    private String mapLabelColor;
    private boolean mapLabelHalo;
    /**
     * Null means no size was chosen, and MapControl then leaves each label at its own default
     * size.
     */
    private Integer mapLabelTextSize;
    private MPSelectionMode floorSelectionMode;
    private MPSelectionMode buildingSelectionMode;
    private boolean showFloorSelector;
    private boolean showInfoWindowOnLocationClicked;
    /**
     * Null means no initial floor, and MapControl then starts on the first venue's default floor.
     */
    private Integer initialFloorIndex;

    public MPIMapProvider getMapProvider() {
        return mapProvider;
    }

    public View getMapView() {
        return mapView;
    }

    public MPFloorSelectorInterface getFloorSelector() {
        return floorSelector;
    }

    public IInfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public Typeface getMapLabelFont() {
        return mapLabelFont;
    }

    public String getMapLabelColor() {
        return mapLabelColor;
    }

    public boolean isMapLabelHalo() {
        return mapLabelHalo;
    }

    public Integer getMapLabelTextSize() {
        return mapLabelTextSize;
    }

    public MPSelectionMode getFloorSelectionMode() {
        return floorSelectionMode;
    }

    public MPSelectionMode getBuildingSelectionMode() {
        return buildingSelectionMode;
    }

    public boolean isShowFloorSelector() {
        return showFloorSelector;
    }

    public boolean isShowInfoWindowOnLocationClicked() {
        return showInfoWindowOnLocationClicked;
    }

    public Integer getInitialFloorIndex() {
        return initialFloorIndex;
    }

    /**
     * A provider's builder makes its provider (buildProvider) and its config (build, which calls iBuild).
     */
    public abstract static class Builder {
        protected final Context mContext;
        protected final View mMapView;
        /**
         * iBuild copies mMap into the config as it is at that moment, so a subclass must set it
         * before calling iBuild; otherwise the config carries a null provider.
         */
        protected MPIMapProvider mMap;
        private MPClusterIconAdapter clusterIconAdapter;
        private MPFloorSelectorInterface floorSelector;
        private IInfoWindowAdapter infoWindowAdapter;
        /**
         * A config gets these values when the matching setter is never called: the default
         * typeface, black labels with a halo, automatic floor and building selection, a visible
         * floor selector, and an info window on location click.
         */
        private Typeface mapLabelFont = Typeface.DEFAULT;
        private String mapLabelColor = "#000000";
        private boolean mapLabelHalo = true;
        private Integer mapLabelTextSize;
        private MPSelectionMode floorSelectionMode = MPSelectionMode.AUTOMATIC;
        private MPSelectionMode buildingSelectionMode = MPSelectionMode.AUTOMATIC;
        private boolean showFloorSelector = true;
        private boolean showInfoWindowOnLocationClicked = true;
        private boolean showUserPosition;
        private boolean tileFadeInEnabled;
        private Integer initialFloorIndex;

        protected Builder(Context context, View mapView) {
            mContext = context;
            mMapView = mapView;
        }

        public abstract MPIMapProvider buildProvider();

        public abstract MPIMapConfig build();

        /**
         * Returns the same config it was given, so a build implementation can return the result
         * directly. Setter calls made afterwards change only the builder and do not reach a config
         * that is already built.
         */
        protected MPIMapConfig iBuild(MPIMapConfig config) {
            config.mapProvider = mMap;
            config.mapView = mMapView;
            config.floorSelector = floorSelector;
            config.infoWindowAdapter = infoWindowAdapter;
            config.mapLabelFont = mapLabelFont;
            config.mapLabelColor = mapLabelColor;
            config.mapLabelHalo = mapLabelHalo;
            config.mapLabelTextSize = mapLabelTextSize;
            config.floorSelectionMode = floorSelectionMode;
            config.buildingSelectionMode = buildingSelectionMode;
            config.showFloorSelector = showFloorSelector;
            config.showInfoWindowOnLocationClicked = showInfoWindowOnLocationClicked;
            config.initialFloorIndex = initialFloorIndex;
            return config;
        }

        public Builder setClusterIconAdapter(MPClusterIconAdapter imageAdapter) {
            clusterIconAdapter = imageAdapter;
            return this;
        }

        /**
         * A non-null selector is used in place of the built-in one. With null, MapControl adds its
         * own FloorSelector view only while showFloorSelector is true.
         */
        public Builder setFloorSelector(MPFloorSelectorInterface customFloorSelector) {
            floorSelector = customFloorSelector;
            return this;
        }

        public Builder setInfoWindowAdapter(IInfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
            return this;
        }

        /**
         * Changes only the typeface and keeps the current colour and halo.
         */
        public Builder setMapFont(Typeface typeface) {
            mapLabelFont = typeface;
            return this;
        }

        /**
         * MapControl copies color into each label's labelTextColor, which takes "#RRGGBB" strings.
         */
        public Builder setMapLabelFont(Typeface typeface, String color, boolean showHalo) {
            mapLabelFont = typeface;
            mapLabelColor = color;
            mapLabelHalo = showHalo;
            return this;
        }

        public Builder setMapLabelTextSize(int textSize) {
            mapLabelTextSize = textSize;
            return this;
        }

        /**
         * With AUTOMATIC, MapControl moves to a venue's default floor on every venue change. With
         * MANUAL, it keeps the current floor index wherever the new venue has that floor.
         */
        public Builder setFloorSelectionMode(MPSelectionMode mode) {
            floorSelectionMode = mode;
            return this;
        }

        /**
         * With AUTOMATIC, MapControl makes current the venue whose bounds contain the camera
         * target once the camera goes idle. MANUAL leaves venue changes to marker clicks.
         */
        public Builder setBuildingSelectionMode(MPSelectionMode mode) {
            buildingSelectionMode = mode;
            return this;
        }

        public Builder setShowFloorSelector(boolean show) {
            showFloorSelector = show;
            return this;
        }

        public Builder setShowInfoWindowOnLocationClicked(boolean show) {
            showInfoWindowOnLocationClicked = show;
            return this;
        }

        public Builder setShowUserPosition(boolean show) {
            showUserPosition = show;
            return this;
        }

        public Builder setTileFadeInEnabled(boolean enableFadeIn) {
            tileFadeInEnabled = enableFadeIn;
            return this;
        }

        /**
         * MapControl applies this after the first venue is made current, so it overrides that
         * venue's default floor.
         */
        public Builder setInitialFloorIndex(Integer initialFloorIndex) {
            this.initialFloorIndex = initialFloorIndex;
            return this;
        }
    }
}
