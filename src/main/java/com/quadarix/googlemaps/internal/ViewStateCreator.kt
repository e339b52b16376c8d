package com.quadarix.googlemaps.internal

import com.quadarix.core.MPViewModel

/**
 * Creates a [ViewState] for each view model that has no state in the renderer
 * yet and has a marker, a polygon or a 2D model. Each state gets the
 * renderer's dispatchers. The new states are collected into [viewStates],
 * keyed by view model id.
 */
internal class ViewStateCreator(
    private val viewModels: List<MPViewModel>,
    private val renderer: MapRenderer,
    private val viewStates: MutableMap<String, ViewState>
) {
    fun execute() {

        for (viewModel in viewModels) {
            // View models the renderer already tracks are skipped, so existing states are never
            // replaced here; a repeated id in viewModels overwrites its earlier entry.
            if (renderer.viewStates.containsKey(viewModel.id)) continue
            // A view model with no marker, polygon or 2D model gets no state.
            if (!viewModel.propertyData.hasMarker()
                && !viewModel.propertyData.hasPolygon()
                && !viewModel.propertyData.has2DModel()
            ) continue

            viewStates[viewModel.id] = ViewState(
                viewModel,
                renderer.mainDispatcher,
                renderer.ioDispatcher
            )
        }
    }
}
