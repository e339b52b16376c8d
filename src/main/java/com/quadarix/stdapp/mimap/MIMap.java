package com.quadarix.stdapp.mimap;

import com.quadarix.core.MPIProjection;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPLatLngBounds;

import org.jetbrains.annotations.NotNull;

/**
 * The camera and map controls that the app uses, the same for Google Maps and Mapbox.
 */
public abstract class MIMap {

    public abstract void animateCamera( @NotNull MPCameraPosition cameraPosition );

    public abstract void animateCamera( @NotNull MPCameraPosition cameraPosition, int durationInMills );

    /**
     * Fits the camera to the bounds, with the padding (in pixels) on every side.
     */
    public abstract void moveCamera( MPLatLngBounds bounds, int padding );

    public abstract void moveCamera( @NotNull MPCameraPosition cameraPosition );

    @NotNull
    public abstract MPCameraPosition getCameraPosition();

    @NotNull
    public abstract MPIProjection getProjection();

    public abstract boolean isCompassEnabled();

    public abstract void setCompassEnabled( boolean compassEnabled );
}
