/*
 * Builds a Google Directions API request from two points and a directions config, sends it on a
 * background thread with OkHttp, and turns the JSON reply into one route or an error for an
 * OnRouteResultListener. query first stores the config in the companion-held settings, then reads
 * them back to fill the URL template and append the time, traffic, transit, avoid, units and key
 * parameters. fetch adds the app's package name and, when readable, a SHA-1 hash of its signing
 * certificate as headers, then passes the body and HTTP code to handleResponse. The settings live
 * in the companion object, so every instance shares them and the latest query or setQuerySettings
 * call wins.
 */
package com.quadarix.googlemaps.services.directions

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDirectionsConfig
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPRoute
import com.quadarix.core.MPRouteResult
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.services.HttpClient
import com.quadarix.googlemaps.services.HttpResultListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale

class DirectionsService(
    val key: String?,
    private val mContext: Context,
) : MPDirectionsServiceExternalInterface {
    private val tag: String = "DirectionsService"
    private var client: OkHttpClient? = null
    /**
     * MPUriTemplate fills only the braced placeholders here; query appends every other parameter
     * as literal text after the generated URL.
     */
    private val urlTemplate =
        "https://maps.googleapis.com/maps/api/directions/json?origin={fromLat},{fromLng}&destination={toLat},{toLng}&mode={mode}&language={language}"

    val querySettings: DirectionsQuerySettings
        get() = sQuerySettings

    companion object {
        /**
         * Holds the default builder's settings until the first query or setQuerySettings call
         * replaces them.
         */
        var sQuerySettings: DirectionsQuerySettings =
            DirectionsQuerySettings.Builder().build()
    }

    /**
     * Reports exactly one outcome to the listener: the first route on success, or a null route
     * with an MIError for a non-200 code, an empty body, unparsable JSON, a non-OK status or an
     * empty route list.
     */
    internal fun handleResponse(
        result: String?,
        responseStatus: Int,
        onRouteResultListener: OnRouteResultListener
    ) {
        if (responseStatus == HttpURLConnection.HTTP_OK) {
            if (result?.isNotEmpty() == true) {
                var miError: MIError? = null

                val routeResult: MPRouteResult? =
                    try {
                        MPJsonParser.parse(result, MPRouteResult::class.java)
                    } catch (ex: JsonSyntaxException) {
                        // If the exception has no message, miError stays null and the listener
                        // gets a null route with a null error.
                        ex.message?.let {
                            miError = MIError(3009, it)
                        }
                        onRouteResultListener.onRouteResult(null, miError)
                        return
                    }

                val status: String? = routeResult?.status

                // The comparison ignores case, and a null status (for example, when parsing yields
                // null) falls to the else branch.
                if (status.equals("OK", true)) {
                    val routes = routeResult?.routes

                    if (!routes.isNullOrEmpty()) {
                        // Only the first route is delivered, and any further routes are dropped.
                        val route: MPRoute = routes.get(0)
                        for (leg in route.legs) {
                            for (step in leg.steps) {
                                // Each step of each leg is rewritten in place before the route is
                                // handed out.
                                step.replaceGeometryWithPolyline()
                            }
                        }
                        onRouteResultListener.onRouteResult(route, null)
                    } else {
                        miError = MIError(3006)
                        onRouteResultListener.onRouteResult(null, miError)
                    }
                } else {
                    // When both the status and the message are null, the text becomes "null :
                    // null".
                    val errorMessage = "$status : ${routeResult?.errorMessage}"
                    miError = MIError(3001, errorMessage)
                    onRouteResultListener.onRouteResult(null, miError)
                }
            } else {
                onRouteResultListener.onRouteResult(
                    null,
                    MIError(3001, responseStatus)
                )
            }
        } else {
            onRouteResultListener.onRouteResult(
                null,
                MIError(3001, responseStatus)
            )
        }
    }

    override fun query(
        origin: MPPoint,
        destination: MPPoint,
        mpDirectionsConfig: MPDirectionsConfig,
        onRouteResultListener: OnRouteResultListener
    ) {
        setQuerySettings(mpDirectionsConfig)
        // A local copy pins the settings that were just written for the rest of this call.
        val querySettings = querySettings

        val templateParameters = HashMap<String, String>(10)
        templateParameters["fromLat"] = formatCoordinate(origin.lat)
        templateParameters["fromLng"] = formatCoordinate(origin.lng)
        templateParameters["toLat"] = formatCoordinate(destination.lat)
        templateParameters["toLng"] = formatCoordinate(destination.lng)
        templateParameters["mode"] = querySettings.travelMode.name.lowercase(Locale.ROOT)
        templateParameters["language"] = querySettings.language

        val uriTemplate = MPUriTemplate(urlTemplate)
        val urlStringBuilder = StringBuilder()
        urlStringBuilder.append(uriTemplate.generate(templateParameters))
        val epochTimeNow = "now"

        // A departure before the current time becomes "now". A later one becomes whole seconds,
        // because dividing by 1000 truncates, so 4,999 ms gives "4". With no departure,
        // null.toString() yields the text "null".
        val departureEpochTime: String = if (querySettings.departure?.before(Date()) == true) {
            epochTimeNow
        } else {
            (querySettings.departure?.time?.div(1000)).toString()
        }
        val arrivalEpochTime: String = (querySettings.arrival?.time?.div(1000)).toString()


        //Departure and arrival times cannot both be set; with neither set, departure is "now".
        if (departureEpochTime == "null" || arrivalEpochTime == "null") {
            if (departureEpochTime != "null") {
                urlStringBuilder.append("&departure_time=")
                    .append(departureEpochTime)
            }
            if (arrivalEpochTime != "null") {
                urlStringBuilder.append("&arrival_time=")
                    .append(arrivalEpochTime)
            }
            // With neither time set, departure_time=now is sent.
            if (arrivalEpochTime == "null" && departureEpochTime == "null") {
                urlStringBuilder.append("&departure_time=")
                    .append(epochTimeNow)
            }
        } else {
            throw IllegalStateException("Both departure and arrival times were set on route query!")
        }

        querySettings.trafficModel?.let {
            urlStringBuilder.apply {
                append("&traffic_model=")
                append(it.name.lowercase(Locale.ROOT))
            }
        }
        querySettings.transitRoutingPreference?.let {
            urlStringBuilder.apply {
                append("&transit_routing_preference=")
                append(it.name.lowercase(Locale.ROOT))
            }
        }

        // Each enum name is lowercased and joined with "|", so BUS and RAIL become "bus|rail".
        // Nothing is appended for an empty set.
        if (querySettings.transitModes.isNotEmpty()) {
            val transitModes = mutableListOf<String>()
            querySettings.transitModes.forEach {
                transitModes.add(it.name.lowercase(Locale.ROOT))
            }
            urlStringBuilder.apply {
                append("&transit_mode=")
                append(joinValues(transitModes, delimiter = "|"))
            }
        }

        if (querySettings.avoid.isNotEmpty()) {
            val avoidList = mutableListOf<String>()
            querySettings.avoid.forEach {
                avoidList.add(it.name.lowercase(Locale.ROOT))
            }
            urlStringBuilder.apply {
                append("&avoid=")
                append(joinValues(avoidList, delimiter = "|"))
            }
        }
        // Units and key are always appended last, and a null key appends the text "null".
        urlStringBuilder.apply {
            append("&units=")
            append(querySettings.unit.name.lowercase(Locale.ROOT))
            append("&key=")
            append(key)
        }
        // The callback runs on fetch's worker thread, so handleResponse and the listener run there
        // too.
        fetch(urlStringBuilder.toString()) { content: String?, status: Int ->
            handleResponse(content, status, onRouteResultListener)
        }
    }


    fun setQuerySettings(mpDirectionsConfig: MPDirectionsConfig) {
        sQuerySettings = DirectionsQuerySettings.Builder(mpDirectionsConfig).build()
    }

    //used for tests
    fun testHandleResponse(
        content: String?,
        status: Int,
        listener: OnRouteResultListener
    ) {
        handleResponse(content, status, listener)
    }


    /**
     * Prefixes each value with the delimiter and then drops the first character, so
     * ["tolls","ferries"] becomes "|tolls|ferries" and then "tolls|ferries". An empty list gives
     * "".
     */
    private fun joinValues(values: MutableList<String>, delimiter: String): String {
        var stringRepresentation = ""
        for (value in values) {
            stringRepresentation += "$delimiter$value"
        }
        return stringRepresentation.drop(1)
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator on any device locale, and the value has eight
     * decimals, so 55.6761 becomes "55.67610000".
     */
    private fun formatCoordinate(coordinate: Double): String {
        @Suppress("SpellCheckingInspection")
        return String.format(Locale.ROOT, "%.8f", coordinate)
    }

    /**
     * The blocking call runs on a new thread, so query returns at once. A failed call
     * (IOException) is reported as a null body with HTTP_BAD_REQUEST.
     */
    private fun fetch(url: String, listener: HttpResultListener) {
        client = HttpClient.getClient()
        val builder: Request.Builder = Request.Builder().url(url)

        @Suppress("HardCodedStringLiteral") val packageName: String = mContext.packageName
        // The package name and certificate hash are sent so that an API key restricted to Android
        // apps can be matched by the server.
        builder.header("X-Android-Package", packageName)

        @Suppress("HardCodedStringLiteral")
        packageCertificate(mContext.packageManager, mContext.packageName)
            ?.let { builder.header("X-Android-Cert", it) }

        val request: Request = builder.build()
        Thread {
            var response: Response? = null
            try {
                response = client?.newCall(request)?.execute()
            } catch (ignore: IOException) {
            }
            if (response != null) {
                // use closes the response after the body has been read as a string.
                response.use {
                    MPDebugLog.LogI(
                        tag,
                        "Response from: ${it.request.url} ResponseCode : ${it.code}"
                    )
                    listener.onResult(it.body?.string(), it.code)
                }
            } else {
                listener.onResult(null, HttpURLConnection.HTTP_BAD_REQUEST)
            }
        }.start()
    }

    /**
     * Hashes the certificate bytes with SHA-1 and writes each byte as two lowercase hex digits, so
     * the 20-byte digest gives 40 characters. Returns null if the algorithm is unavailable.
     */
    private fun signatureHash(signature: Signature): String? {
        val digest: MessageDigest?
        val pBytes = signature.toByteArray()
        return try {
            digest = MessageDigest.getInstance("SHA1")
            val signatureHashBytes = digest.digest(pBytes)
            val signatureHashChars = StringBuilder()
            for (signatureHashByte in signatureHashBytes) {
                signatureHashChars.append("%02x".format(signatureHashByte))
            }
            signatureHashChars.toString()
        } catch (ignore: NoSuchAlgorithmException) {
            null
        }
    }

    /**
     * Picks the package-info call by SDK level: 33 and up uses PackageInfoFlags, 28 and up uses
     * GET_SIGNING_CERTIFICATES, and older versions use GET_SIGNATURES. Only the first signer is
     * hashed, and null is returned when the package is not found or has no signer.
     */
    private fun packageCertificate(pm: PackageManager, packageName: String): String? {
        var certificateName: String?
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            try {
                certificateName =
                    pm.getPackageInfo(
                        packageName, PackageManager.PackageInfoFlags
                            .of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                    )
                        .let {
                            if (it.signingInfo != null && it.signingInfo!!
                                    .apkContentsSigners[0] != null
                            ) it.signingInfo!!
                                .apkContentsSigners[0] else {
                                null
                            }
                        }?.let {
                            signatureHash(
                                it
                            )
                        }
            } catch (ignore: PackageManager.NameNotFoundException) {
                certificateName = null
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            try {
                certificateName =
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .let {
                            if (it?.signingInfo != null && it.signingInfo!!
                                    .apkContentsSigners[0] != null
                            ) it.signingInfo!!
                                .apkContentsSigners[0] else {
                                null
                            }
                        }?.let {
                            signatureHash(
                                it
                            )
                        }
            } catch (ignore: PackageManager.NameNotFoundException) {
                certificateName = null
            }
        } else {
            try {
                certificateName =
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                        .let {
                            // This branch checks that the array is non-empty before indexing,
                            // while the newer branches index apkContentsSigners[0] directly.
                            if (it?.signatures != null && it.signatures!!
                                    .isNotEmpty() && it.signatures!![0] != null
                            ) it.signatures!![0] else {
                                null
                            }
                        }?.let {
                            signatureHash(
                                it
                            )
                        }
            } catch (ignore: PackageManager.NameNotFoundException) {
                certificateName = null
            }
        }
        return certificateName
    }
}
