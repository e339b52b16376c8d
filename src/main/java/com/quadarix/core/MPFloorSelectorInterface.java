package com.quadarix.core;

import java.util.List;

/**
 * A custom floor selector that replaces the internal one.
 */
public interface MPFloorSelectorInterface {
    /**
     * Lists the current venue's floors; the one chosen goes to listener.
     */
    void setFloors(List<MPFloor> floors, OnFloorSelectedListener listener);

    interface OnFloorSelectedListener {
        void onFloorSelected(MPFloor floor);
    }
}
