package com.quadarix.core;

/**
 * A view model's geometry.
 */
public abstract class MPGeometry {
    /**
     * The area in square metres.
     */
    public abstract float getArea();
}
