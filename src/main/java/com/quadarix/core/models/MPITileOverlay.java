/*
 * Handle to an added tile layer for visibility, cache clearing and removal.
 */
package com.quadarix.core.models;

public interface MPITileOverlay {
    void clearTileCache();

    boolean isVisible();

    void setVisible(boolean visible);

    void remove();
}
