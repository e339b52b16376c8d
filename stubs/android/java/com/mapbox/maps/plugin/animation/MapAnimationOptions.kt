// Stand-in for the Mapbox Maps SDK (not served here): options of a camera animation; the camera is set at once, so the duration is not kept.
package com.mapbox.maps.plugin.animation

class MapAnimationOptions private constructor() {
    class Builder {
        fun duration(duration: Long) = this

        fun build() = MapAnimationOptions()
    }
}
