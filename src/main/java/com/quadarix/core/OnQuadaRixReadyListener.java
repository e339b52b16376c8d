package com.quadarix.core;

import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

public interface OnQuadaRixReadyListener {
    /**
     * @param error null when it worked.
     */
    void onQuadaRixReady(@Nullable MIError error);
}
