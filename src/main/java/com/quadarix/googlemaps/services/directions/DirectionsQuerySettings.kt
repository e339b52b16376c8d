package com.quadarix.googlemaps.services.directions

import com.quadarix.core.MPDirectionsConfig
import java.util.Date
import java.util.Locale

/**
 * The parameters of a Google Directions API query.
 */
class DirectionsQuerySettings private constructor(
    val travelMode: TravelMode,
    val language: String,
    val departure: Date?,
    val arrival: Date?,
    val trafficModel: TrafficModel?,
    val transitRoutingPreference: TransitRoutingPreference?,
    val transitModes: List<TransitMode>,
    val avoid: List<Avoid>,
    val unit: UnitSystem
) {
    enum class TravelMode { DRIVING, WALKING, BICYCLING, TRANSIT }
    enum class TrafficModel { BEST_GUESS, PESSIMISTIC, OPTIMISTIC }
    enum class TransitRoutingPreference { LESS_WALKING, FEWER_TRANSFERS }
    enum class TransitMode { BUS, SUBWAY, TRAIN, TRAM, RAIL }
    enum class Avoid {
        TOLLS, HIGHWAYS, FERRIES, INDOOR;

        companion object {
            /** The way to avoid that type names (in any case), or null where Google knows no such way. */
            fun of(type: String) = entries.find { it.name.equals(type, true) }
        }
    }
    enum class UnitSystem { METRIC, IMPERIAL }

    /**
     * Walking, in the device's language, metric; from a config: its travel mode, the ways to avoid that Google knows,
     * its departure or arrival time, traffic model, transit routing preference, transit modes and units.
     */
    class Builder() {
        private var travelMode = TravelMode.WALKING
        private var avoid: List<Avoid> = emptyList()
        private var departure: Date? = null
        private var arrival: Date? = null
        private var trafficModel: TrafficModel? = null
        private var transitRoutingPreference: TransitRoutingPreference? = null
        private var transitModes: List<TransitMode> = emptyList()
        private var unit = UnitSystem.METRIC

        constructor(config: MPDirectionsConfig) : this() {
            travelMode = enumOf(config.travelMode)
            avoid = config.avoidWayTypes.mapNotNull { Avoid.of(it) }
            departure = config.departure
            arrival = config.arrival
            trafficModel = config.trafficModel?.let { enumOf<TrafficModel>(it) }
            transitRoutingPreference = config.transitRoutingPreference?.let { enumOf<TransitRoutingPreference>(it) }
            transitModes = config.transitModes.map { enumOf<TransitMode>(it) }
            unit = enumOf(config.units)
        }

        private inline fun <reified E : Enum<E>> enumOf(name: String) = enumValueOf<E>(name.uppercase(Locale.ROOT))

        fun build() = DirectionsQuerySettings(
            travelMode, Locale.getDefault().language, departure, arrival, trafficModel, transitRoutingPreference,
            transitModes, avoid, unit
        )
    }
}
