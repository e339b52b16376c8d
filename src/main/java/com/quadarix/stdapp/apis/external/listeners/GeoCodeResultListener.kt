/*
 * Callback that receives geocode results, which may be null.
 */
package com.quadarix.stdapp.apis.external.listeners

import com.quadarix.stdapp.apis.external.models.GeocodeResults

interface GeoCodeResultListener {
    fun onResult(results: GeocodeResults?)
}
