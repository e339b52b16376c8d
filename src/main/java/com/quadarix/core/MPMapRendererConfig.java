package com.quadarix.core;

/**
 * What a render pass needs: the camera's projection and how to resolve overlapping markers.
 */
public class MPMapRendererConfig {
    private final MPIProjection projection;
    private final MPCollisionHandling collisionHandling;

    public MPMapRendererConfig(MPIProjection projection, MPCollisionHandling collisionHandling) {
        this.projection = projection;
        this.collisionHandling = collisionHandling;
    }

    public MPIProjection getProjection() {
        return projection;
    }

    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }
}
