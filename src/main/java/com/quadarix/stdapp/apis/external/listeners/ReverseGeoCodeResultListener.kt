/*
 * Callback that receives a list of reverse-geocode results.
 */
package com.quadarix.stdapp.apis.external.listeners

import com.quadarix.stdapp.apis.external.models.ReverseGeocodeResult

interface ReverseGeoCodeResultListener {
    fun onResult(results: List<ReverseGeocodeResult>)
}
