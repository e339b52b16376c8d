package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.quadarix.core.models.MPLatLng

fun Point.toMPLatLng(): MPLatLng = MPLatLng(latitude(), longitude())
