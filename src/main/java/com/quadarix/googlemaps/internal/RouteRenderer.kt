/*
 * Draws a route on a Google map as a polyline with start, end and stop markers, and can animate a
 * second polyline that grows along it. `apply` stores the route settings, then on the main
 * dispatcher clears earlier overlays and adds new ones. If animation is on, it registers this
 * object with a 0-to-1 `ValueAnimator`. Each animator tick computes the partial path on the IO
 * dispatcher and swaps the drawn polyline back on the main dispatcher. `moveCamera` fits the
 * camera to a set of points, separately from drawing, and marker clicks are passed on as leg
 * indices through the registered listener.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.SphericalUtil
import com.quadarix.core.MPCameraViewFitMode
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPPoint
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds
import com.quadarix.googlemaps.converters.toLatLngBounds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Map calls are made inside coroutines on `mainDispatcher`, while path geometry for animation
 * frames is computed on `ioDispatcher`.
 */
class RouteRenderer
    (mMap: GoogleMap,
     context: Context,
     internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
     private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : MPIRouteRenderer, ValueAnimator.AnimatorUpdateListener {

    // Besides holding the route line, a non-null tag on this polyline tells animation frames that
    // a route is still shown; `clear` nulls it so late frames draw nothing.
    internal var routePolyline // Route path
            : Polyline? = null
    private var startMarker // Route start marker
            : Marker? = null
    private var endMarker // Route end marker
            : Marker? = null
    // Maps each stop marker to its stop's leg index, so a selected marker can be turned into a leg
    // number.
    private var stopMarkers // Route stop markers
            : HashMap<Marker, Int>? = null

    var onMarkerClickedListener
            : MPIRouteRenderer.MPOnRouteMarkerClickedListener? = null
    // The growing overlay drawn by animation frames; each frame replaces the previous one.
    internal var animatedPolyline: Polyline? = null
    internal var strokeWidth = 0
    internal val map: GoogleMap
    private var primaryColor = Color.BLUE
    internal var secondaryColor = Color.MAGENTA
    internal var routePoints: List<MPPoint> = ArrayList()
    private var animated = true // Animation on?
    // Its animated value runs from 0 to 1 and is used as the fraction of total route length to
    // draw.
    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    private var animationDuration = 1000L
    private val displayDensity: Float

    // Builds a new bitmap with the icon centred at the top and the text centred below it. Width is
    // the larger of text width plus 15 and icon width; height is 25 plus icon height plus the
    // unscaled `textSize`. For example, text 40 px wide, a 32x32 icon and textSize 16 give a 55x73
    // bitmap with the text baseline at y = 25 + 32 + 8 = 65.
    private fun drawLabel(text: String, bitmap: Bitmap, textSize: Int): Bitmap {

        val textPaint = TextPaint()
        textPaint.textSize =
            MapRenderer.getInPixels(textSize).toFloat()
        textPaint.isFakeBoldText = true
        textPaint.isAntiAlias = true
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.color = ViewState.Utils.getColorInt("#000000", 1f)

        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)

        val width = (bounds.width() + 15).coerceAtLeast(bitmap.width)
        val height = 25 + bitmap.height + textSize
        val workingBitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(workingBitmap)
        val xPos = canvas.width / 2F
        val yPos = 25 + bitmap.height + textSize / 2F
        canvas.drawBitmap(bitmap, xPos - bitmap.width / 2F, 0F, null)
        canvas.drawText(text, xPos, yPos, textPaint)
        return workingBitmap
    }

    // Settings are written under a lock, but all map work runs later in a coroutine on the main
    // dispatcher. That coroutine clears earlier overlays before drawing, so repeated calls replace
    // the route rather than stacking on it.
    override fun apply(points: List<MPPoint>,
                       primaryColor: Int,
                       secondaryColor: Int,
                       width: Int,
                       strokeWidth: Int,
                       animated: Boolean,
                       repeat: Boolean,
                       animationDuration: Long,
                       startModel: MPViewModel?,
                       endModel: MPViewModel?,
                       stopModels: List<MPViewModel>?) {

        synchronized(this) {
            this.animated = animated
            this.animationDuration = animationDuration
            routePoints = points
            this.primaryColor = primaryColor
            this.secondaryColor = secondaryColor
            // Reads the colour from the field rather than the parameter; the field was set in the
            // lock just above.
            CoroutineScope(mainDispatcher).launch {
                clear()
                val primaryRoutePath = PolylineOptions()
                primaryRoutePath.color(this@RouteRenderer.primaryColor)
                primaryRoutePath.width(getPxFromDp(width).toFloat())
                primaryRoutePath.geodesic(true)
                primaryRoutePath.endCap(RoundCap())
                primaryRoutePath.startCap(RoundCap())
                // Sets the base line just below the animated line (30501) and well below the
                // markers (41000), so the growing overlay and the markers draw on top.
                primaryRoutePath.zIndex(30500f)
                for (point in points) {
                    primaryRoutePath.add(LatLng(point.lat, point.lng))
                }
                routePolyline = map.addPolyline(primaryRoutePath)
                // Any non-null tag works here; `onAnimationUpdate` only checks that the tag is not
                // null.
                routePolyline?.tag = "."

                if (startModel != null) { // Create start marker
                    startMarker?.remove()
                    startMarker = null
                    val opt = MarkerOptions()
                    val img = startModel.image
                    if (img != null) {
                        opt.icon(BitmapDescriptorFactory.fromBitmap(img))
                        // The start marker sits at the model's anchor, while the end marker below
                        // sits at the last route point instead.
                        opt.position(LatLng(startModel.anchor.lat, startModel.anchor.lng))
                        opt.visible(true)
                        opt.zIndex(41000f)
                        opt.anchor(0.5f, 0.5f)
                        startMarker = map.addMarker(opt)
                        startMarker?.tag = "START_MARKER"
                    }
                }

                if (endModel != null) { // Create end marker
                    endMarker?.remove()
                    endMarker = null
                    val opt = MarkerOptions()
                    val img = endModel.image
                    if (img != null) {
                        opt.icon(BitmapDescriptorFactory.fromBitmap(img))
                        opt.position(LatLng(points.last().lat, points.last().lng))
                        opt.visible(true)
                        opt.zIndex(41000f)
                        opt.anchor(0.1f, 0.5f)
                        endMarker = map.addMarker(opt)
                        endMarker?.tag = "END_MARKER"
                    }
                }

                if (stopModels != null) {
                    stopMarkers = HashMap()
                    for (stopModel in stopModels) {
                        // Create marker
                        val opt = MarkerOptions()
                        // A non-empty formatted label switches the icon to a composite bitmap with
                        // the label under the image.
                        val preFixedLabel = stopModel.propertyData.formattedLabel
                        val hasPreFixedLabel = preFixedLabel != null && preFixedLabel.length > 0

                        if (hasPreFixedLabel) {
                            val label = stopModel.propertyData.formattedLabel ?: ""
                            val image = stopModel.image ?: break
                            opt.icon(BitmapDescriptorFactory.fromBitmap(drawLabel(label, image, 16)))
                        }
                        else {
                            val icon = stopModel.image ?: break
                            opt.icon(BitmapDescriptorFactory.fromBitmap(icon))
                        }

                        opt.position(LatLng(stopModel.anchor.lat, stopModel.anchor.lng))
                        opt.visible(true)
                        opt.zIndex(41000f)
                        // Labelled icons are taller because of the text area below, so the anchor
                        // moves down to keep the image part over the stop position.
                        if(hasPreFixedLabel) opt.anchor(0.5f, 0.7f)
                        else opt.anchor(0.5f, 0.5f)
                        val marker = map.addMarker(opt)
                        marker?.let {
                            it.tag = stopModel.id
                            // Store the stop's leg index per marker for access upon selection
                            val legIndex: Int = stopModel.propertyData.legIndex!!
                            stopMarkers!![it] = legIndex
                        }
                    }
                }
                // The listener is added on each `apply` but not duplicated, because `clear` at the
                // start of the coroutine removes all update listeners first.
                if (this@RouteRenderer.animated) { // Animate route
                    this@RouteRenderer.strokeWidth = strokeWidth
                    animator.duration = this@RouteRenderer.animationDuration
                    animator.addUpdateListener(this@RouteRenderer)
                    if (repeat) { // Continous animation
                        animator.repeatMode = ValueAnimator.RESTART
                        animator.repeatCount = ValueAnimator.INFINITE
                    } else {
                        animator.repeatCount = 0
                    }
                    animator.start()
                }
            }
        }
    }

    // Stops the animation before removing overlays, so no further ticks start for the old route.
    // Nulling `routePolyline` also makes any frame already in flight skip drawing.
    override fun clear() {
        animator.removeAllUpdateListeners()
        animator.cancel()
        if (startMarker != null) startMarker!!.remove() // Remove start marker
        if (endMarker != null) endMarker!!.remove() // Remove end marker
        if (routePolyline != null) routePolyline!!.remove() // Remove route path
        if (animatedPolyline != null) animatedPolyline!!.remove() // Remove animated route

        startMarker = null
        endMarker = null
        routePolyline = null
        animatedPolyline = null

        if (stopMarkers != null) // Clear stop markers
        {
            for ((key) in stopMarkers!!.entries) {
                key.remove()
            }
        }
        if (stopMarkers != null) {
            stopMarkers!!.clear()
        }
        stopMarkers = null
    }

    // Converts dp to pixels by truncation, e.g. 4 dp at density 2.75 gives 11 px.
    private fun getPxFromDp(dp: Int): Int {
        return (dp * displayDensity).toInt()
    }

    // Works out the zoom for the points' bounding box by briefly jumping the camera to fit those
    // bounds, then restores the previous camera. It then moves or animates to the box centre with
    // that zoom plus the requested tilt and bearing, and finally sets the padding from the
    // arguments.
    override fun moveCamera(
            points: List<MPPoint>,
            animate: Boolean,
            durationMs: Int,
            tilt: Float,
            fitMode: MPCameraViewFitMode,
            top: Int,
            bottom: Int,
            start: Int,
            end: Int
    ) {
        // Get bounds containing entire route
        var maxLat =
            Double.NEGATIVE_INFINITY
        var minLat =
            Double.POSITIVE_INFINITY
        var minLng =
            Double.POSITIVE_INFINITY
        var maxLng =
            Double.NEGATIVE_INFINITY

        // Find max and min latitudes / longitudes to create a bounding viewport
        for (point in points) {
            minLat = minLat.coerceAtMost(point.lat)
            minLng = minLng.coerceAtMost(point.lng)
            maxLat = maxLat.coerceAtLeast(point.lat)
            maxLng = maxLng.coerceAtLeast(point.lng)
        }
        val bounds = MPLatLngBounds(
            MPLatLng(minLat, minLng),
            MPLatLng(maxLat, maxLng)
        )
        val builder = CameraPosition.Builder()

        var bearing = map.cameraPosition.bearing

        // Bearing is only recomputed when there are at least two points; with one point the
        // current bearing is kept, and even `NONE` goes on to move the camera.
        if (points.size > 1) {
            val sphericalUtils = MPFastSphericalUtils(points.first().lat)

            var point1: MPPoint = points.first()
            var point2: MPPoint = points[1]

            // Filter out points that are nearly the same so that firstBearing calc is accurate
            for (point in points) {
                if (sphericalUtils.distance(point1.latLng, point.latLng) > 1) {
                    point2 = point
                    break
                }
            }

            val lastPoint = points.last()

            when (fitMode) {
                MPCameraViewFitMode.START_TO_END_ALIGNED -> {
                    bearing = sphericalUtils.bearing(point1.latLng, lastPoint.latLng).toFloat()
                }
                MPCameraViewFitMode.FIRST_STEP_ALIGNED -> {
                    bearing = sphericalUtils.bearing(point1.latLng, point2.latLng).toFloat()
                }
                MPCameraViewFitMode.NORTH_ALIGNED -> bearing = 0f
                // With two or more points, `NONE` leaves the camera and padding untouched.
                MPCameraViewFitMode.NONE -> return
            }
        }

        builder.tilt(tilt)
        builder.bearing(bearing)

        if (bearing < 0) {
            map.setPadding(start, bottom, end, top)
        }

        // Records the current camera so the fitting jump below can be undone before the final
        // move.
        val curCamBearing = map.cameraPosition.bearing
        val curCamTilt = map.cameraPosition.tilt
        val curCamZoom = map.cameraPosition.zoom
        val curCamTarget = map.cameraPosition.target

        val latLngBounds = bounds.toLatLngBounds()

        // This fit is applied with 200 px padding only to read back the zoom it produces.
        map.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                latLngBounds,
                200
            )
        )

        val cameraZoom = map.cameraPosition.zoom

        val previousCamera = CameraPosition.Builder()
            .bearing(curCamBearing)
            .target(curCamTarget)
            .tilt(curCamTilt)
            .zoom(curCamZoom)
            .build()

        // Restores the previous camera, so an animated move starts from where the user was.
        map.moveCamera(
            CameraUpdateFactory.newCameraPosition(previousCamera)
        )

        builder.target(latLngBounds.center)
        builder.zoom(cameraZoom)

        if (animate) map.animateCamera(
            CameraUpdateFactory.newCameraPosition(builder.build()),
            durationMs,
            null
        )
        else map.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()))
        map.setPadding(start, top, end, bottom)
    }

    // Each tick rebuilds the visible part of the route from the animated fraction. Example: two
    // segments of 100 and 300 give a total of 400; at 0.5 the target is 200. The first point is
    // added, then the second (100 ≤ 200), then a point 100 past the second along the third
    // segment's heading, after which the loop stops.
    override fun onAnimationUpdate(animation: ValueAnimator) { // Redraw path as it is animated
        CoroutineScope(ioDispatcher).launch {
            // Read inside the coroutine, so the value may come from a later tick than the one that
            // triggered it.
            val percentComplete = animation.animatedValue as Float
            val route = PolylineOptions()
            route.width(getPxFromDp(strokeWidth).toFloat())
            route.jointType(JointType.ROUND)
            route.endCap(RoundCap())
            route.startCap(RoundCap())
            route.color(secondaryColor)
            route.geodesic(true)
            route.zIndex(30501f)

            var previous: MPPoint? = null
            var distance = 0.0
            var currentDistance = 0.0

            // Works on a copy so a concurrent `apply` replacing `routePoints` doesn't change the
            // list mid-frame.
            val copyPoints = ArrayList(routePoints)

            // Calculate distance
            for (p in copyPoints) {
                if (previous != null) distance += previous!!.distanceTo(p)
                previous = p
            }
            val markerDistance: Double = distance * percentComplete
            previous = null

            for (i in 0 until copyPoints.size) {
                val p = copyPoints[i]
                // At exactly 1.0 every point is added and no interpolated point is computed.
                if (i == 0 || percentComplete == 1.0f) { // First point, or every point once the animation is complete
                    route.add(LatLng(p.lat, p.lng))
                    continue
                }
                val prev = copyPoints[i - 1]
                val nextDistance = prev.distanceTo(p) + currentDistance

                // The target lies inside this segment, so the end point is placed `markerDistance
                // - currentDistance` along it from `prev` toward `p`.
                if (nextDistance > markerDistance) {
                    route.add(
                        SphericalUtil.computeOffset(
                            LatLng(prev.lat, prev.lng),
                            markerDistance - currentDistance,
                            prev.angleBetween(p)
                        )
                    )

                    break
                }
                route.add(LatLng(p.lat, p.lng)) // Transitional point
                currentDistance = nextDistance
            }
            // Map changes must happen on the main dispatcher. The new line is added before the old
            // one is removed, so no frame shows neither.
            withContext(mainDispatcher) {
                if (routePolyline?.tag != null) {
                    val polyline = map.addPolyline(route)
                    if (animatedPolyline != null) animatedPolyline!!.remove() // Remove old
                    animatedPolyline = polyline // Store new route path
                }
            }
        }
    }
    // Passes a leg index to the registered listener, if any; the index is expected to come from
    // `stopMarkers`.
    fun onStopMarkerClicked(legIndex: Int) {
        onMarkerClickedListener?.onStopClicked(legIndex)
    }

    override fun setOnRouteMarkerClickedListener(listener: MPIRouteRenderer.MPOnRouteMarkerClickedListener?) {
        onMarkerClickedListener = listener
    }

    // Sets markers for route stops overriding existing markers for each step
    override fun setRouteStops(stops: List<MPViewModel>) {
        if (stopMarkers != null) {
            for ((key) in stopMarkers!!.entries) {
                key.remove()
            }
        }
        if (stopMarkers != null) {
            stopMarkers!!.clear()
        }
        if (stopMarkers == null) {
            stopMarkers = HashMap()
        }

        for (stopModel in stops) {
            // Create marker
            val opt = MarkerOptions()
            val icon = stopModel.image ?: return
            opt.icon(BitmapDescriptorFactory.fromBitmap(icon))
            opt.position(LatLng(stopModel.anchor.lat, stopModel.anchor.lng))
            opt.visible(true)
            opt.zIndex(41000f)
            opt.anchor(0.5f, 0.5f)
            val marker = map.addMarker(opt)
            marker?.let {
                it.tag = stopModel.id

                // Store the stop's leg index per marker for access upon selection
                val legIndex: Int = stopModel.propertyData.legIndex!!
                stopMarkers!![it] = legIndex
            }
        }
    }

    // Runs after the property initializers above; it only assigns values and draws nothing.
    init {
        map = mMap
        displayDensity = context.resources.displayMetrics.density
    }
}
