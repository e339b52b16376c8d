/*
 * Holds one autocomplete entry: its id, its name, and an address that may be null.
 */
package com.quadarix.stdapp.apis.external.models

data class AutocompleteField(val id: String, val name: String, val address: String?)
