package com.quadarix.mapbox.services.distancematrix

import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.core.MPRouteProperty

/**
 * A Mapbox Matrix API answer: durations (s) and distances (m), one row per source, null where there is no route.
 */
class DistanceMatrixResponse(
    val durations: List<List<Double?>>?,
    val distances: List<List<Double?>>?
) {
    fun toMPDistanceMatrixResponse() = MPDistanceMatrixResponse(
        durations?.mapIndexed { i, row ->
            MPDistanceMatrixResponse.Row(row.mapIndexed { j, duration ->
                val distance = distances?.getOrNull(i)?.getOrNull(j)
                if (duration == null || distance == null) MPDistanceMatrixResponse.Element("ZERO_RESULTS", null)
                else MPDistanceMatrixResponse.Element("OK", MPRouteProperty(distance))
            })
        }
    )
}
