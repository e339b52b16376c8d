/*
 * Holds the two nullable address strings that a reverse geocode returns.
 */
package com.quadarix.stdapp.apis.external.models

data class ReverseGeocodeResult(val fullAddress: String?, val address: String?)
