/*
 * Implements GeoReferenceClient on the Mapbox Search Box API for three lookups: suggestions,
 * reverse geocoding and place details. Each public method builds an OkHttp Request from a URL
 * template and the access token string resource, then enqueues it asynchronously. The callback
 * runs on OkHttp's thread: it parses the body, with Gson for suggestions and as a GeoJSON
 * FeatureCollection for reverse and retrieve, maps the result to app models, closes the response
 * and then calls the listener. The suggest and retrieve requests send one session token from the
 * companion object, so every instance shares it. Failures are reported differently: suggestions
 * pass the exception text, reverse passes an empty list and details pass null.
 */
package com.quadarix.stdapp.apis.external.mapboxgeocode

import android.content.Context

import com.google.gson.Gson
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.models.MPLatLng
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.stdapp.R
import com.quadarix.stdapp.apis.external.GeoReferenceClient
import com.quadarix.stdapp.apis.external.listeners.AutoCompleteSuggestionListener
import com.quadarix.stdapp.apis.external.listeners.GeoCodeResultListener
import com.quadarix.stdapp.apis.external.listeners.ReverseGeoCodeResultListener
import com.quadarix.stdapp.apis.external.mapboxgeocode.models.AutocompleteResult
import com.quadarix.stdapp.apis.external.models.AutocompleteField
import com.quadarix.stdapp.apis.external.models.AutocompleteParams
import com.quadarix.stdapp.apis.external.models.GeocodeResult
import com.quadarix.stdapp.apis.external.models.GeocodeResults
import com.quadarix.stdapp.apis.external.models.ReverseGeocodeResult

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.promisesBody

class MapboxGeocodeClient(context: Context) : GeoReferenceClient(context) {

    /**
     * One client per instance; every call made through this client is enqueued rather than run on
     * the caller's thread.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()

    override fun getAutoCompleteSuggestions(
        params: AutocompleteParams,
        callback: AutoCompleteSuggestionListener
    ) {
        makeAutoCompleteCall(buildAutoCompleteUrl(params), callback)
    }

    private fun buildAutoCompleteUrl(params: AutocompleteParams): Request {
        val template = MPUriTemplate(SUGGEST_STRING)

        // The key must match the {search_text} placeholder in SUGGEST_STRING.
        val values = mapOf("search_text" to params.input)

        // The suggest template already has "?q=", so the token and session parameters are joined
        // with '&'.
        val urlStringBuilder = StringBuilder().append(template.generate(values))
            .append("&access_token=")
            .append(context.getString(R.string.mapbox_access_token))
            .append("&session_token=")
            .append(sessionToken.toString())

        // language and proximity are added only when set; otherwise the URL carries just the
        // query, token and session.
        params.language?.let {
            urlStringBuilder.append("&language=").append(it)
        }

        params.position?.let {
            // Proximity is written longitude first, so lat 55.6 and lng 12.5 give
            // "&proximity=12.5,55.6".
            urlStringBuilder.append("&proximity=").append(it.lng).append(",").append(it.lat)
        }

        return Request.Builder().url(urlStringBuilder.toString()).build()
    }

    private fun makeAutoCompleteCall(
        request: Request,
        callback: AutoCompleteSuggestionListener
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure gives an empty list, and the exception's text is passed as the
                // status.
                callback.onResult(emptyList(), e.toString())
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                // Codes of 300 or more skip parsing and produce an empty list, but the reason
                // phrase is still passed on; a null body string makes Gson return null, which also
                // leaves the list empty.
                val autocompleteResult: AutocompleteResult? = if (response.code < 300) {
                    val gson = Gson()
                    gson.fromJson(
                        response.body?.string(),
                        AutocompleteResult::class.java
                    )
                } else null
                val result = arrayListOf<AutocompleteField>()
                autocompleteResult?.let { searchResults ->
                    searchResults.suggestions?.forEach { suggestion ->
                        suggestion.run {
                            // Inside run, context is the suggestion's own property, not the
                            // client's Android Context; when fullAddress is null, the street name
                            // of its "address" entry is used instead.
                            result.add(
                                AutocompleteField(
                                    mapboxID,
                                    name,
                                    fullAddress
                                        ?: context["address"]?.streetName
                                )
                            )
                        }
                    }
                }
                // The body has already been read, so the response is closed before the listener
                // runs.
                response.close()
                // The status is the HTTP reason phrase, not the numeric code.
                callback.onResult(result, response.message)
            }
        })
    }

    override fun getLatLngAddress(latlng: MPLatLng, callback: ReverseGeoCodeResultListener) {
        makeLatLngAddressCall(buildLatLngAddressUrl(latlng), callback)
    }

    private fun buildLatLngAddressUrl(latlng: MPLatLng): Request {
        val template = MPUriTemplate(REVERSE_STRING)

        val params = HashMap<String, String>()
        // Double.toString is used as it is, so 55.6 becomes "55.6" with no fixed precision.
        params["latitude"] = latlng.lat.toString()
        params["longitude"] = latlng.lng.toString()

        val urlStringBuilder = StringBuilder().append(template.generate(params))
            .append("&access_token=")
            .append(context.getString(R.string.mapbox_access_token))

        return Request.Builder().url(urlStringBuilder.toString()).build()
    }

    private fun makeLatLngAddressCall(
        request: Request,
        callback: ReverseGeoCodeResultListener
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure looks the same to the caller as a lookup with no results.
                callback.onResult(emptyList())
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                val listOfResults: ArrayList<ReverseGeocodeResult> = arrayListOf()
                // A response that promises no body, or a code of 300 or more, leaves the list
                // empty.
                if (response.promisesBody()) {
                    val reverseGeocodeResult: FeatureCollection? = if (response.code < 300) {
                        FeatureCollection.fromJson(response.body!!.string())
                    } else null
                    // Each feature becomes one result built from its "full_address" and "address"
                    // properties.
                    reverseGeocodeResult?.let { searchResults ->
                        searchResults.features()?.forEach { feature ->
                            listOfResults.add(
                                ReverseGeocodeResult(
                                    feature.getStringProperty("full_address"),
                                    feature.getStringProperty("address")
                                )
                            )
                        }
                    }
                }
                response.close()
                callback.onResult(listOfResults)
            }
        })
    }

    override fun getPlaceDetails(placeId: String, callback: GeoCodeResultListener) {
        makePlaceDetailsCall(buildPlaceDetailsUrl(placeId), callback)
    }

    private fun buildPlaceDetailsUrl(placeId: String): Request {
        val template = MPUriTemplate(RETRIEVE_STRING)
        // The place id fills the path slot; this template has no query yet, so the token starts
        // one with '?'.
        val url = template.generate(mapOf("id" to placeId))
            .plus("?access_token=")
            .plus(context.getString(R.string.mapbox_access_token))
            .plus("&session_token=")
            .plus(sessionToken.toString())
        return Request.Builder().url(url).build()
    }

    private fun makePlaceDetailsCall(
        request: Request,
        callback: GeoCodeResultListener
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onResult(null)
            }

            override fun onResponse(
                call: Call,
                response: Response
            ) {
                var geocodeResults: GeocodeResults? = null
                // With no body promised, geocodeResults stays null, just as on a network failure.
                if (response.promisesBody()) {
                    // A code of 300 or more still yields a non-null GeocodeResults, with an empty
                    // list and the reason phrase.
                    val geocodeResultsCollection: FeatureCollection? = if (response.code < 300) {
                        FeatureCollection.fromJson(response.body!!.string())
                    } else null
                    val listOfResults: ArrayList<GeocodeResult> = arrayListOf()
                    geocodeResultsCollection?.apply {
                        features()?.forEach { feature ->
                            listOfResults.add(
                                GeocodeResult(
                                    feature.getStringProperty("mapbox_id"),
                                    feature.getStringProperty("address")
                                        ?: feature.getStringProperty("place_formatted"),
                                    Point.fromJson(feature.geometry()!!.toJson()).toMPLatLng()
                                )
                            )
                        }
                    }
                    geocodeResults = GeocodeResults(
                        results = listOfResults,
                        response.message
                    )
                }
                response.close()
                callback.onResult(geocodeResults)
            }
        })
    }

    private companion object {
        /**
         * The placeholders are filled from the latitude and longitude map built in
         * buildLatLngAddressUrl.
         */
        private const val REVERSE_STRING =
            "https://api.mapbox.com/search/searchbox/v1/reverse?longitude={longitude}&latitude={latitude}"
        private const val SUGGEST_STRING =
            "https://api.mapbox.com/search/searchbox/v1/suggest?q={search_text}"
        private const val RETRIEVE_STRING = "https://api.mapbox.com/search/searchbox/v1/retrieve/{id}"

        /**
         * Created once when the companion object loads, so all suggest and retrieve calls in the
         * process share one session token.
         */
        private val sessionToken = UUID.randomUUID()
    }

}
