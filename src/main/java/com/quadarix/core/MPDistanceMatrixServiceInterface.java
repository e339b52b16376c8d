package com.quadarix.core;

import java.util.List;

/**
 * A distance matrix service of a map provider: distances and durations from each origin to each destination.
 */
public interface MPDistanceMatrixServiceInterface {
    void getMatrix(List<MPPoint> origins, List<MPPoint> destinations, List<String> avoids, List<String> excludes,
                   boolean insideOut, OnDistanceMatrixResultListener listener);
}
