// Stand-in for the Mapbox Maps SDK (not served here): the compass plugin of a map view; nothing is drawn, so its setting is not kept.
@file:JvmName("CompassUtils")

package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

class CompassPlugin {
    fun setEnabled(enabled: Boolean) {}
}

val MapView.compass: CompassPlugin
    get() = CompassPlugin()
