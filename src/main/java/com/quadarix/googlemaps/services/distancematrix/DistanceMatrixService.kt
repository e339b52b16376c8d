/*
 * Requests a distance matrix from the Google Maps Distance Matrix web service and reports it
 * through a callback. getMatrix turns the origin and destination points and the supported avoid
 * options into a request URL. sendRequest adds the app's package name and signing-certificate hash
 * as headers and runs the blocking call on a new thread. parseResponse then turns the status code
 * and JSON body into either an MPDistanceMatrixResponse or an MIError, calling the listener once
 * per request.
 */
package com.quadarix.googlemaps.services.distancematrix

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDistanceMatrixResponse
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnDistanceMatrixResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener
import com.quadarix.googlemaps.services.directions.DirectionsQuerySettings
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The key is appended verbatim as the last query parameter of every request, and the context
 * supplies the package name and package manager used for the identifying headers.
 */
class DistanceMatrixService(
    private val mApiKey: String?, // Google Maps API key
    private val mContext: Context
) : MPDistanceMatrixServiceInterface {

    companion object {
        private const val TAG = "DistanceMatrixService"
    }

    /**
     * Reassigned from HttpClient.client at the start of each request rather than once at
     * construction.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * Get the distance matrix matrix as processed by the google maps service
     */
    override fun getMatrix(
        origins: List<MPPoint>,
        destinations: List<MPPoint>,
        avoids: List<String>,
        excludes: List<String>,
        insideOut: Boolean,
        listener: OnDistanceMatrixResultListener
    ) {

        // The template's {origins} and {destinations} placeholders are filled from the map built
        // below.
        val uriTemplate = MPUriTemplate(urlTemplate)
        val parameters: MutableMap<String, String> = HashMap()
        // Both lists must hold at least one point, because formatPoints reads element 0 before
        // looping.
        parameters["origins"] = formatPoints(origins)
        parameters["destinations"] = formatPoints(destinations)

        // Google knows only some ways to avoid (as for directions); the others are not sent.
        val avoid = avoids.mapNotNull { DirectionsQuerySettings.Avoid.of(it) }
        // The template already carries a query string, so the options and the key are joined with '&'.
        val url = uriTemplate.generate(parameters) +
            (if (avoid.isEmpty()) "" else "&avoid=" + avoid.joinToString("|") { it.name.lowercase(Locale.ROOT) }) + "&key=" + mApiKey

        // The lambda runs on the worker thread started by sendRequest, so the result listener is
        // called off the caller's thread.
        sendRequest(url) { content, statusCode ->
            parseResponse(content, statusCode, listener)
        }
    }

    // Exposed for testing
    fun testHandleResponse(content: String?, status: Int, listener: OnDistanceMatrixResultListener) {
        return parseResponse(content, status, listener)
    }

    /**
     * Builds the request on the calling thread, including the package lookup, then performs only
     * the blocking execute on a new thread.
     */
    private fun sendRequest(url: String, listener: HttpResultListener) {
        httpClient = HttpClient.client
        val requestBuilder = Request.Builder()
            .url(url)
            .header("X-Android-Package", mContext.packageName)
        // A null hash, from a missing signer or an unknown package, means the request goes out
        // without this header.
        val signingCertificate = getSigningCertificate(mContext.packageManager, mContext.packageName)
        if (signingCertificate != null) {
            requestBuilder.header("X-Android-Cert", signingCertificate)
        }
        val request = requestBuilder.build()
        Thread {
            var response: Response? = null
            try {
                response = httpClient?.newCall(request)?.execute()
            } catch (e: IOException) {
            }
            // On IOException the response is null, and status 400 is reported. parseResponse then
            // calls back with error 3008.
            if (response != null) {
                response.use {
                    // The API key is stripped from the logged URL
                    val loggedUrl = it.request.url.newBuilder().removeAllQueryParameters("key").build()
                    MPDebugLog.LogI(TAG, "Response from: " + loggedUrl + " ResponseCode : " + it.code)
                    // Reads the whole body into a string before use closes the response, and
                    // passes the HTTP code through unchanged.
                    listener.onResult(it.body?.string(), it.code)
                }
            } else {
                listener.onResult(null, HttpURLConnection.HTTP_BAD_REQUEST)
            }
        }.start()
    }

    /**
     * Joins points with '|'; for example, (55.5, 12.25) and (1.0, 2.0) give
     * "55.50000000,12.25000000|1.00000000,2.00000000".
     */
    private fun formatPoints(points: List<MPPoint>): String {
        val s = StringBuilder()
        val first = points[0]
        s.append(formatLatLng(first.lat, first.lng))
        for (i in 1 until points.size) {
            val point = points[i]
            s.append('|').append(formatLatLng(point.lat, point.lng))
        }
        return s.toString()
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the device locale, so the comma
     * between latitude and longitude stays unambiguous.
     */
    private fun formatLatLng(lat: Double, lng: Double) = String.format(Locale.ROOT, "%.8f,%.8f", lat, lng)

    /**
     * Error codes are 3010 for malformed JSON and 3008 for HTTP, top-level status or all-element
     * failures.
     */
    private fun parseResponse(content: String?, statusCode: Int, listener: OnDistanceMatrixResultListener) {
        var result: MPDistanceMatrixResponse? = null
        var error: MIError? = null
        // A status of 300 or more, or an empty body, is error 3008 with the status code.
        if (statusCode < 300 && !content.isNullOrEmpty()) {
            val response: DistanceMatrixResponse?

            try {
                // If the parser returns null, neither result nor error is set, and the listener
                // receives (null, null).
                response = MPJsonParser.parse(content, DistanceMatrixResponse::class.java)
            } catch (e: JsonSyntaxException) {
                listener.onDistanceMatrixResult(null, e.message?.let { MIError(3010, it) })
                return
            }

            if (response != null) {
                val status = response.status
                // The service's top-level status, such as a denied request, is compared
                // case-insensitively, and its error message is included in the error text.
                if (!status.equals("OK", ignoreCase = true)) {
                    error = MIError(3008, "$status: ${response.errorMessage}")
                } else {
                    val rows: List<DistanceMatrixResponse.Row>? = response.rows
                    if (rows != null && rows.isNotEmpty()) {
                        // Check each element for success/failure status.
                        // Return an error only if there were errors for all elements.
                        var sErrors: StringBuilder? = null
                        // These counters decide whether a partly failed matrix still counts as a
                        // success.
                        var nTotal = 0
                        var nOK = 0

                        for (row in rows) {
                            val elements = row.elements
                            for (element in elements) {
                                nTotal++
                                if (element.status.equals("OK", ignoreCase = true)) {
                                    nOK++
                                    continue
                                }
                                if (sErrors == null) {
                                    sErrors = StringBuilder()
                                }
                                // Each failing element adds one line, pairing its own status with
                                // the response-wide error message.
                                sErrors.append(element.status).append(": ").append(response.errorMessage).append('\n')
                            }
                        }

                        // For example, with 2 origins and 2 destinations, one OK element and three
                        // failures still yield a result; four failures yield error 3008 listing
                        // four lines.
                        if (nTotal > 0 && nOK > 0) {
                            result = response.toMPDistanceMatrixResponse()
                        } else if (sErrors != null) {
                            error = MIError(3008, sErrors.toString())
                        } else {
                            // Reached only when the rows contain no elements at all.
                            error = MIError(3008)
                        }
                    } else {
                        // A top-level OK with no rows is treated as an empty success rather than
                        // an error.
                        result = response.toMPDistanceMatrixResponse()
                    }
                }
            }
        } else {
            error = MIError(3008, statusCode)
        }

        // Exactly one callback per parsed response; result is only ever set when no error was
        // recorded.
        listener.onDistanceMatrixResult(if (error == null) result else null, error)
    }

    /**
     * Returns null if the SHA1 algorithm is unavailable, which suppresses the certificate header.
     */
    private fun hashSignature(signature: Signature): String? {
        var signatureDigest: String? = null
        val signatureBytes = signature.toByteArray()
        try {
            val md = MessageDigest.getInstance("SHA1")
            val digest = md.digest(signatureBytes)
            val strb = StringBuilder()
            for (b in digest) {
                // Each digest byte becomes two lowercase hex digits, so a SHA1 hash yields a
                // 40-character string with no separators.
                strb.append(String.format("%02x", b))
            }
            signatureDigest = strb.toString()
        } catch (e: NoSuchAlgorithmException) {
            // ignore exception
        }
        return signatureDigest
    }

    /**
     * Picks the package-info API by platform level and hashes only the first signer; an unknown
     * package name yields null.
     */
    private fun getSigningCertificate(pm: PackageManager, packageName: String): String? {
        var hash: String? = null
        try {
            hash = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    val pInfo: PackageInfo = pm.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                    )
                    // apkContentsSigners[0] is read without a size check, so this branch relies on
                    // at least one signer being present.
                    if (pInfo.signingInfo != null && pInfo.signingInfo!!.apkContentsSigners[0] != null) {
                        val signature: Signature = pInfo.signingInfo!!.apkContentsSigners[0]
                        hashSignature(signature)
                    } else {
                        null
                    }
                }

                // Android P through 12 use the int-flag overload with GET_SIGNING_CERTIFICATES.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    val pInfo: PackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    if (pInfo?.signingInfo != null && pInfo.signingInfo!!.apkContentsSigners[0] != null) {
                        val signature: Signature = pInfo.signingInfo!!.apkContentsSigners[0]
                        hashSignature(signature)
                    } else {
                        null
                    }
                }

                else -> {
                    //support below SDK 28
                    val pInfo: PackageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                    // Older platforms expose signatures directly; the size check avoids indexing
                    // an empty array.
                    if (pInfo?.signatures != null && pInfo.signatures!!.size != 0 && pInfo.signatures!![0] != null) {
                        val signature: Signature = pInfo.signatures!![0]
                        hashSignature(signature)
                    } else {
                        null
                    }
                }

            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore exception
        }
        return hash
    }

    /**
     * The language is fixed to English, and because the query string already starts here,
     * getMatrix appends its extra parameters with '&'.
     */
    private val urlTemplate =
        "https://maps.googleapis.com/maps/api/distancematrix/json?origins={origins}&destinations={destinations}&language=en"
}
