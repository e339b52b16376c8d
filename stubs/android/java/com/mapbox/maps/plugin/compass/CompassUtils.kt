// Stand-in for the Mapbox Maps SDK (not served here): the compass plugin of a map view, holding its setting.
@file:JvmName("CompassUtils")

package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView
import java.util.WeakHashMap

class CompassPlugin {
    var enabled = true
}

private val compasses = WeakHashMap<MapView, CompassPlugin>()

val MapView.compass: CompassPlugin
    get() = compasses.getOrPut(this) { CompassPlugin() }
