/*
 * Fetches a driving distance and duration matrix from the Mapbox directions-matrix API and reports
 * it to an OnDistanceMatrixResultListener. getMatrix checks its input, joins origins and
 * destinations into one coordinate path and marks which indices are sources and which are
 * destinations. sendRequest stores the shared okHttpClient and runs performRequest on a new
 * thread. performRequest turns the outcome into a body and a status code, and handleResponse
 * parses that body and converts it. An empty input list is reported on the caller's thread, while
 * every network result is reported on the worker thread.
 */
package com.quadarix.mapbox.services.distancematrix

import androidx.annotation.VisibleForTesting
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnDistanceMatrixResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.services.HttpClient
import com.quadarix.mapbox.services.HttpResultListener

import java.io.IOException
import java.net.HttpURLConnection
import java.util.HashMap
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implementation of [MPDistanceMatrixServiceInterface] for the Mapbox directions matrix api.
 */
class DistanceMatrixService(private val mApiKey: String) : MPDistanceMatrixServiceInterface {

    /**
     * The {coordinates} slot takes "lng,lat" pairs separated by semicolons, and the query already
     * starts with '?', so every later parameter is added with '&'.
     */
    private val urlTemplate: String =
        "https://api.mapbox.com/directions-matrix/v1/mapbox/driving/{coordinates}?annotations=distance,duration"
    /**
     * Set by each sendRequest before its thread starts and read by performRequest on that thread;
     * if it is null, the call is reported as HTTP 400.
     */
    private var okHttpClient: OkHttpClient? = null

    override fun getMatrix(
        origins: MutableList<MPPoint>,
        destinations: MutableList<MPPoint>,
        avoids: MutableList<String>,
        excludes: MutableList<String>,
        insideOut: Boolean,
        listener: OnDistanceMatrixResultListener
    ) {
        // The request is not sent; error 3008 goes straight to the listener on the caller's
        // thread.
        if (origins.isEmpty() || destinations.isEmpty()) {
            listener.onDistanceMatrixResult(
                null,
                MIError(3008, "Origins or destinations lists for distance matrix query was empty!")
            )
            return
        }

        val template = MPUriTemplate(urlTemplate)
        val params = HashMap<String, String>()

        // Origins must come before destinations, because the sources and destinations parameters
        // below index into this combined list.
        val coordinates: MutableList<MPPoint> = mutableListOf()
        coordinates.addAll(origins)
        coordinates.addAll(destinations)
        // Each point is written longitude first, so lng 10.5 and lat 55.1 become
        // "10.50000000,55.10000000".
        params["coordinates"] = coordinates.joinToString(separator = ";") { point ->
            formatCoordinate(point.lng, point.lat)
        }

        val coordinatesUrl = template.generate(params)

        // Indices point into the combined list: every origin is a source ("0;1;2" for 3 origins)
        // and every destination a destination, so the matrix is origins x destinations.
        val sourceString = origins.indices.joinToString(";")
        // Destination indices are shifted past the origins, so 2 origins and 3 destinations give
        // sources "0;1" and destinations "2;3;4".
        val destinationString = destinations.indices.joinToString(";") { "${it + origins.size}" }
        // These parameters are added after template generation, so they are not filled in by
        // MPUriTemplate.
        val url = "$coordinatesUrl&sources=$sourceString&destinations=$destinationString&access_token=$mApiKey"

        sendRequest(url) { result: String?, status: Int ->
            handleResponse(
                result,
                status,
                listener
            )
        }
    }

    @VisibleForTesting
    fun testHandleResponse(content: String?, status: Int, listener: OnDistanceMatrixResultListener) {
        handleResponse(content, status, listener)
    }

    private fun handleResponse(
        content: String?,
        responseCode: Int,
        listener: OnDistanceMatrixResultListener
    ) {
        // A non-200 code or an empty body gives error 3008 with the code.
        val response = if (responseCode == HttpURLConnection.HTTP_OK && !content.isNullOrEmpty()) {
            // A JsonSyntaxException is reported as error 3010 with its message; if the exception
            // has no message, the listener gets a null result and a null error.
            try {
                MPJsonParser.parse(content, DistanceMatrixResponse::class.java)
            }
            catch (e: JsonSyntaxException) {
                val error = e.message?.let {
                    MIError(3010, it)
                }

                listener.onDistanceMatrixResult(null, error)
                return
            }
        } else null

        // A parsed response is converted and sent with no error; any case that leaves response
        // null sends error 3008 carrying the HTTP code.
        listener.onDistanceMatrixResult(response?.toMPDistanceMatrixResponse(), if (response == null) MIError(3008, responseCode) else null)
    }

    private fun sendRequest(url: String, listener: HttpResultListener) {
        okHttpClient = HttpClient.getClient()

        val request = Request.Builder().url(url).build()

        // Each request gets its own thread, so listener callbacks from here never run on the
        // caller's thread.
        Thread {
            performRequest(request, listener)
        }.start()

    }

    private fun performRequest(request: Request, listener: HttpResultListener) {
        // A failed call is reported the same way as a missing client: as a bad request
        val result: Response? = try {
            // The safe calls turn a null client into a null response, which is then handled like
            // an IOException.
            okHttpClient?.newCall(request)?.execute()
        } catch (e: IOException) {
            null
        }
        // use closes the response after its body is read; with a null response there is nothing to
        // close.
        result.use { response ->
            if (response == null) {
                listener.onResult(null, HttpURLConnection.HTTP_BAD_REQUEST)
            }
            else {
                MPDebugLog.LogI(
                    TAG,
                    "Response from: ${response.request.url} ResponseCode : ${response.code}"
                )
                // The body can be read only once; a missing body gives null content, which
                // handleResponse treats as an error.
                val content = response.body?.string()
                listener.onResult(content, response.code)
            }
        }
    }

    private fun formatCoordinate(lng: Double, lat: Double): String {
        // Locale.ROOT keeps '.' as the decimal separator whatever the device locale is, so the URL
        // stays parseable.
        return String.format(Locale.ROOT, "%.8f,%.8f", lng, lat)
    }

    companion object {
        private val TAG = DistanceMatrixService::class.java.simpleName
    }
}
