package com.quadarix.googlemaps

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.models.MPIMarker

/**
 * A Google marker as the SDK's listeners and info window adapters see it; its id is the tag (the location id).
 */
class MPMarker(private val marker: Marker) : MPIMarker {
    override fun getId(): String? = marker.tag as? String

    override fun getTitle(): String? = marker.title
}
