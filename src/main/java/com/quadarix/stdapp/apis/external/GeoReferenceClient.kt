/*
 * Base for geocoding backends. Each subclass answers autocomplete suggestions, reverse geocoding
 * of a coordinate, and place details by id, and reports each result through the listener passed
 * with the request. The Android context is kept for subclasses to use.
 */
package com.quadarix.stdapp.apis.external

import android.content.Context

import com.quadarix.core.models.MPLatLng
import com.quadarix.stdapp.apis.external.listeners.AutoCompleteSuggestionListener
import com.quadarix.stdapp.apis.external.listeners.GeoCodeResultListener
import com.quadarix.stdapp.apis.external.listeners.ReverseGeoCodeResultListener
import com.quadarix.stdapp.apis.external.models.AutocompleteParams

abstract class GeoReferenceClient(protected val context: Context) {

    abstract fun getAutoCompleteSuggestions(params: AutocompleteParams, callback: AutoCompleteSuggestionListener)

    abstract fun getLatLngAddress(latlng: MPLatLng, callback: ReverseGeoCodeResultListener)

    abstract fun getPlaceDetails(placeId: String, callback: GeoCodeResultListener)
}
