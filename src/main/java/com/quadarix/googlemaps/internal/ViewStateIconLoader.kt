package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import kotlinx.coroutines.withContext

/**
 * Applies a view state's label bitmap to its marker, or hides the marker when
 * there is no bitmap. When [useCached] is set, a cached label bitmap is used
 * instead of creating a new one; the cached bitmap is cleared either way.
 */
internal class ViewStateIconLoader(
    private val useCached: Boolean,
    private val state: ViewState
) {
    suspend fun execute() {

        // The cache is used only when asked for and present. Otherwise a fresh bitmap is created.
        val iconBitmap = if (useCached && state.labelBitmap != null) state.labelBitmap else state.createIconBitmap()
        // Cleared on both paths so a cached bitmap is never reused by a later call.
        state.labelBitmap = null

        if (iconBitmap != null) {
            withContext(state.mainDispatcher) {
                state.marker.safeApply {
                    setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                    setAnchor(state.labelAnchor.first.toFloat(), state.labelAnchor.second.toFloat())
                    // The info window uses the label's horizontal anchor and the top edge.
                    setInfoWindowAnchor(state.labelAnchor.first.toFloat(), 0f)
                }
            }
        } else {
            // With no bitmap, the marker is hidden rather than left showing its old icon.
            withContext(state.mainDispatcher) {
                state.marker.safeApply {
                    isVisible = false
                }
            }
        }
    }
}
