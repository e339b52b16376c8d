/*
 * Holds a list of geocoding hits together with a status string.
 */
package com.quadarix.stdapp.apis.external.models

data class GeocodeResults(val results: List<GeocodeResult>, val status: String)
