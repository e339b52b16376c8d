package com.quadarix.core.models;

import android.view.View;

/**
 * Makes the info window of a marker: the whole window, or null to have the provider's frame around infoContents.
 */
public interface IInfoWindowAdapter {
    View infoWindow(MPIMarker marker);

    View infoContents(MPIMarker marker);
}
