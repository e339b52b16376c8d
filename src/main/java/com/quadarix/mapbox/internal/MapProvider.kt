/*
 * Drives a Mapbox map for the core. View models become GeoJSON point and polygon features, and
 * publish rebuilds the entire collection into one source each time the models or the selection
 * change. The style loads asynchronously: until its callback sets style, publish returns early,
 * and the callback itself publishes whatever was set in the meantime. Taps are hit-tested in
 * screen pixels against each model's icon size and sent either to the marker click listener or to
 * the map click listener. Map idle is passed on as a camera IDLE event.
 */
package com.quadarix.mapbox.internal

import android.view.View
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPFeatureType
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPIMarker
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPMapStyleOptions
import com.quadarix.core.models.MPOnFeatureClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.mapbox.converters.PointConverter
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.services.distancematrix.DistanceMatrixService
import kotlin.math.abs

/**
 * Shows the view models as GeoJSON features (markers, polygons) in one source of the map's default style.
 */
internal class MapProvider(
    private val mapboxMap: MapboxMap,
    mapView: View,
    apiKey: String
) : MPIMapProvider {
    /**
     * This shares the provider's map and view, so its projections match what this class hit-tests
     * against.
     */
    private val cameraOperator = CameraOperator(mapboxMap, mapView)
    private val distanceMatrixService = DistanceMatrixService(apiKey)
    /**
     * Kept as a field so that the one instance made here is the one registered in init. Its
     * Boolean result tells Mapbox whether the click was consumed.
     */
    private val clickListener = OnMapClickListener { onClick(it) }
    /**
     * Null until loadStyleUri calls back, and publish uses it as the loaded flag.
     */
    private var style: Style? = null
    /**
     * A private copy (see setViewModels), so later edits to the caller's mutable list change
     * nothing until the next setViewModels.
     */
    private var viewModels: List<MPViewModel> = emptyList()
    /**
     * Stored as a copy. The getter hands out a new mutable copy, so editing that copy does not
     * write back here.
     */
    private var hiddenFeatures: List<MPFeatureType> = emptyList()
    /**
     * Compared with each model id in feature(). When it is null, every model with a non-null id
     * gets selected=false.
     */
    private var selectedId: String? = null
    private var markerClickListener: MPOnMarkerClickListener? = null
    private var mapClickListener: IOnMapClickListener? = null
    private var cameraEventListener: MPCameraEventListener? = null

    init {
        // The callback runs after the constructor returns. Its publish call is what first shows
        // models that were set before the style was ready.
        mapboxMap.loadStyleUri(DEFAULT_STYLE) {
            style = it
            publish()
        }
        mapboxMap.addOnMapClickListener(clickListener)
        // Only the listener set at the time of each idle is called; while it is null, idles are
        // dropped.
        mapboxMap.addOnMapIdleListener { cameraEventListener?.onCameraEvent(MPCameraEvent.IDLE) }
    }

    override fun setViewModels(viewModels: MutableList<MPViewModel>, config: MPMapRendererConfig) {
        // Replaces the whole list and republishes everything; the result is not merged with the
        // previous models.
        this.viewModels = viewModels.toList()
        publish()
    }

    override fun selectLocation(locationId: String?, showInfoWindow: Boolean, locationViewModel: MPLocationViewModel?) {
        // Changing the selection rebuilds every feature, since each one carries its own selected
        // flag.
        selectedId = locationId
        publish()
    }

    override fun deselectLocation() {
        selectedId = null
        publish()
    }

    override fun getHiddenFeatures(): MutableList<MPFeatureType> = hiddenFeatures.toMutableList()

    override fun setHiddenFeatures(features: MutableList<MPFeatureType>?) {
        // A null argument clears the list rather than keeping the old one.
        hiddenFeatures = features?.toList() ?: emptyList()
    }

    override fun setOnMarkerClickListener(listener: MPOnMarkerClickListener?) {
        markerClickListener = listener
    }

    override fun setOnMapClickListener(listener: IOnMapClickListener?) {
        mapClickListener = listener
    }

    override fun setOnCameraEventListener(listener: MPCameraEventListener?) {
        cameraEventListener = listener
    }

    override fun getCameraOperator(): MPICameraOperator = cameraOperator

    override fun getDistanceMatrixService(): MPDistanceMatrixServiceInterface = distanceMatrixService

    override fun clear() {
    }

    override fun destroyMap(mapView: View?) {
    }

    override fun setInfoWindowAdapter(infoWindowAdapter: IInfoWindowAdapter?) {
    }

    override fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?) {
    }

    override fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?) {
    }

    override fun setOnGroundoverlayClickListener(listener: MPOnFeatureClickListener?) {
    }

    override fun setOnExtrusionClickListener(listener: MPOnFeatureClickListener?) {
    }

    override fun setOnModel3DClickListener(listener: MPOnFeatureClickListener?) {
    }

    override fun getPositionPresenter(): MPIPositionPresenter? = null

    override fun getRouteRenderer(): MPIRouteRenderer? = null

    override fun getDirectionsService(): MPDirectionsServiceExternalInterface? = null

    override fun addTileOverlay(options: MPTileOverlayOptions?): MPITileOverlay? = null

    override fun setMapStyle(mapStyleOptions: MPMapStyleOptions?): Boolean = false

    override fun setPadding(start: Int, top: Int, end: Int, bottom: Int) {
    }

    /**
     * Puts the visible view models into the source, once the style has loaded.
     */
    private fun publish() {
        // Returns early before the style has loaded; nothing is lost, because the style callback
        // in init publishes the current state.
        val style = style ?: return
        val features = mutableListOf<Feature>()
        for (model in viewModels) {
            val data = model.propertyData
            // Invisible models produce neither a marker nor a polygon.
            if (!data.isVisible) continue
            // Each visible model yields one point feature at its anchor, carrying its label.
            features += feature(PointConverter.toPoint(model.anchor.latLng), model, "marker").apply { addStringProperty("label", data.label) }
            val polygon = model.geometry
            // A polygon is added only when the model's data allows it and its geometry is an
            // MPPolygonGeometry; any other geometry type is skipped.
            if (data.isPolygonVisible && polygon is MPPolygonGeometry) {
                // GeoJSON rings must be closed, so the first point is appended when it is missing:
                // ring A,B,C becomes A,B,C,A, while A,B,C,A stays as it is. Every ring needs at
                // least one point, because first() throws on an empty list.
                val rings = polygon.gmsPath.map { ring ->
                    ring.map { PointConverter.toPoint(it) }.let { if (it.first() == it.last()) it else it + it.first() }
                }
                // The marker and the polygon of one model share the same feature id, and only
                // their kind property tells them apart.
                features += feature(Polygon.fromLngLats(rings), model, "polygon")
            }
        }
        val collection = FeatureCollection.fromFeatures(features)
        // The first publish after the style loads adds the source; every later publish replaces
        // the feature collection of that same source.
        val source = style.getSource(SOURCE_ID) as GeoJsonSource?
        if (source == null) style.addSource(GeoJsonSource.Builder(SOURCE_ID).featureCollection(collection).build())
        else source.featureCollection(collection)
    }

    /**
     * Builds one feature with an empty property object plus the kind and the current selected
     * flag.
     */
    private fun feature(geometry: Geometry, model: MPViewModel, kind: String) =
        Feature.fromGeometry(geometry, JsonObject(), model.id).apply {
            addStringProperty("kind", kind)
            addBooleanProperty("selected", model.id == selectedId)
        }

    /**
     * A tap on a marker's icon goes to the marker click listener, unless the model is not selectable or clickable;
     * any other tap to the map click listener.
     */
    private fun onClick(point: Point): Boolean {
        // The tap is turned back into pixels so it can be compared with icon sizes, which are in
        // pixels.
        val tap = mapboxMap.pixelForCoordinate(point)
        // When icons overlap, the last model in the list whose icon covers the tap wins.
        val hit = viewModels.lastOrNull { isMarkerAt(it, tap) }
        val listener = markerClickListener
        // A tap with no hit, no marker listener, or a model that is not selectable or not
        // clickable falls through to the map click listener.
        if (hit != null && listener != null && hit.propertyData.isSelectable && hit.propertyData.isMarkerClickable) {
            // The listener's answer becomes the consumed flag. The wrapper exposes only the
            // model's id and label.
            return listener.onMarkerClick(object : MPIMarker {
                override fun getId(): String = hit.id

                override fun getTitle(): String? = hit.propertyData.label
            })
        }
        // The map click listener receives the tap's coordinate. Returning false leaves the click
        // unconsumed for Mapbox.
        mapClickListener?.onMapClick(point.toMPLatLng())
        return false
    }

    /**
     * The hit box is centred on the anchor's pixel and extends half the icon's size each way.
     * Example: a 40 by 20 icon at (100, 200) is hit by a tap at (119, 209), since 19 ≤ 20 and 9 ≤
     * 10, and missed by one at (121, 200). Models without an image are never hit.
     */
    private fun isMarkerAt(model: MPViewModel, tap: ScreenCoordinate): Boolean {
        val icon = model.image ?: return false
        if (!model.propertyData.isVisible) return false
        val at = mapboxMap.pixelForCoordinate(PointConverter.toPoint(model.anchor.latLng))
        return abs(at.x - tap.x) <= icon.width / 2.0 && abs(at.y - tap.y) <= icon.height / 2.0
    }

    companion object {
        /**
         * This one id is used both to look up the source and to add it, which keeps every publish
         * on the same source.
         */
        private const val SOURCE_ID = "quadarix-view-models"
        private const val DEFAULT_STYLE = "mapbox://styles/mapbox/light-v10"
    }
}
