/*
 * Holds one autocomplete query; the language and position may be null.
 */
package com.quadarix.stdapp.apis.external.models

import com.quadarix.core.models.MPLatLng

data class AutocompleteParams(val input: String, val language: String?, val position: MPLatLng?)
