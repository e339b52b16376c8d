/*
 * Callback for autocomplete suggestion fields together with a status text.
 */
package com.quadarix.stdapp.apis.external.listeners

import com.quadarix.stdapp.apis.external.models.AutocompleteField

interface AutoCompleteSuggestionListener {
    fun onResult(fields: List<AutocompleteField>, status: String?)
}
