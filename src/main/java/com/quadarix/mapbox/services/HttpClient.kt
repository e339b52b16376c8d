package com.quadarix.mapbox.services

import okhttp3.OkHttpClient

/**
 * The OkHttp client the Mapbox services send their requests with; a test or run may set its own.
 */
object HttpClient {
    @JvmField
    var client: OkHttpClient = OkHttpClient()

    fun getClient(): OkHttpClient = client
}

fun interface HttpResultListener {
    fun onResult(result: String?, status: Int)
}
