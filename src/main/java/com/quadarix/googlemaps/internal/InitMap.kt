package com.quadarix.googlemaps.internal

import android.content.Context
import android.os.Handler
import com.google.android.gms.maps.MapView

/**
 * Creating an InitMap instance creates a MapView on the main thread and calls its onCreate.
 */
class InitMap(private val context: Context) {

    private val mapInitTask: Runnable = MapViewInitializer(context)

    init {
        // Construction only posts the task. The MapView is created later on the main thread, not
        // on the caller's thread.
        postOnMainLooper()
    }

    private fun postOnMainLooper() {
        Handler(context.mainLooper).post(mapInitTask)
    }

    private class MapViewInitializer(
        private val context: Context
    ) : Runnable {
        override fun run() {
            MapView(context).onCreate(null)
        }
    }
}
