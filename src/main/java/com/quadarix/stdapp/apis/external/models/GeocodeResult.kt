/*
 * Holds one geocoding hit: an optional id and address, and a required position.
 */
package com.quadarix.stdapp.apis.external.models

import com.quadarix.core.models.MPLatLng

data class GeocodeResult(val id: String?, val address: String?, val position: MPLatLng)
