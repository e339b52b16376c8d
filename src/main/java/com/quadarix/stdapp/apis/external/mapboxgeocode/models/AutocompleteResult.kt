/*
 * Gson models for a suggest response. SerializedName maps the snake_case JSON keys onto these
 * properties.
 */
package com.quadarix.stdapp.apis.external.mapboxgeocode.models

import com.google.gson.annotations.SerializedName

/**
 * The body of a Mapbox Search Box suggest response.
 */
data class AutocompleteResult(val suggestions: List<Suggestion>?) {

    data class Suggestion(
        @SerializedName("mapbox_id") val mapboxID: String,
        val name: String,
        @SerializedName("full_address") val fullAddress: String?,
        val context: Map<String, ContextEntry>
    )

    /**
     * Holds only the street name of one context entry; it is null when the key is absent.
     */
    data class ContextEntry(@SerializedName("street_name") val streetName: String?)
}
