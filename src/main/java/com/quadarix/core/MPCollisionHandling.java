package com.quadarix.core;

/**
 * How overlapping markers are resolved when the map is rendered.
 */
public enum MPCollisionHandling {
    REMOVE_ICON_FIRST,
    REMOVE_LABEL_FIRST,
    REMOVE_ICON_AND_LABEL,
    ALLOW_OVERLAP;

    public boolean ofType(MPCollisionHandling type) {
        return this == type;
    }
}
