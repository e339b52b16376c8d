/*
 * Mirrors the JSON of a Google Distance Matrix answer for Gson, mapping error_message by
 * annotation, and converts it into the SDK's response.
 */
package com.quadarix.googlemaps.services.distancematrix

import com.google.gson.annotations.SerializedName
import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.core.MPRouteProperty

/**
 * A Google Distance Matrix API answer.
 */
class DistanceMatrixResponse(
    val status: String?,
    @SerializedName("error_message") val errorMessage: String?,
    val rows: List<Row>?
) {
    class Row(val elements: List<Element>)

    class Element(val status: String?, val distance: MPRouteProperty?)

    /**
     * A missing rows list passes on as null, and each element keeps only its status and distance.
     */
    fun toMPDistanceMatrixResponse() = MPDistanceMatrixResponse(
        rows?.map { row -> MPDistanceMatrixResponse.Row(row.elements.map { MPDistanceMatrixResponse.Element(it.status, it.distance) }) }
    )
}
