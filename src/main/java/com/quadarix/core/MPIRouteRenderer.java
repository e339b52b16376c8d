/*
 * Lets a map provider draw a route: apply draws the points with colours, widths, optional
 * animation and start, end and stop markers, clear removes the drawing, and moveCamera fits the
 * camera to the points. Marker clicks come back through the listener.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Draws a route on the map and moves the camera to it.
 */
public interface MPIRouteRenderer {
    interface MPOnRouteMarkerClickedListener {
        void onStopClicked(int legIndex);

        void onRouteMarkerClicked(String tag);
    }

    void apply(List<MPPoint> points, int primaryColor, int secondaryColor, int width, int strokeWidth, boolean animated,
               boolean repeat, long animationDuration, MPViewModel startModel, MPViewModel endModel,
               List<MPViewModel> stopModels);

    void clear();

    void moveCamera(List<MPPoint> points, boolean animate, int durationMs, float tilt, MPCameraViewFitMode fitMode,
                    int top, int bottom, int start, int end);

    void setOnRouteMarkerClickedListener(MPOnRouteMarkerClickedListener listener);

    void setRouteStops(List<MPViewModel> stops);
}
