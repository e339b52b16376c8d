/*
 * Receives the outcome of a distance matrix request as a response and an error.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnDistanceMatrixResultListener {
    void onDistanceMatrixResult(MPDistanceMatrixResponse response, MIError error);
}
