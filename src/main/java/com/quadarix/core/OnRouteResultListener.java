/*
 * Receives the outcome of a route request as a route and an error.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnRouteResultListener {
    void onRouteResult(MPRoute route, MIError error);
}
