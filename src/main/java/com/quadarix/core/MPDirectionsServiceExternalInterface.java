package com.quadarix.core;

/**
 * A directions service of a map provider (outdoor routes).
 */
public interface MPDirectionsServiceExternalInterface {
    void query(MPPoint origin, MPPoint destination, MPDirectionsConfig config, OnRouteResultListener listener);
}
