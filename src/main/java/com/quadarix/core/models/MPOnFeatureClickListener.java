/*
 * Receives the id of a clicked ground overlay, extrusion or 3D model.
 */
package com.quadarix.core.models;

public interface MPOnFeatureClickListener {
    void onFeatureClicked(String id);
}
