package com.quadarix.core;

import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

public interface OnMapControlReadyListener {
    /**
     * @param mapControl null when the solution failed to load.
     * @param error      null when it worked.
     */
    void onMapControlReady(@Nullable MapControl mapControl, @Nullable MIError error);
}
