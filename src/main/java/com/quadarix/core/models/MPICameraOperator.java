/*
 * Gives the provider's current projection and camera position in SDK types.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPIProjection;

/**
 * The map provider's camera.
 */
public interface MPICameraOperator {
    MPIProjection getProjection();

    MPCameraPosition getPosition();
}
