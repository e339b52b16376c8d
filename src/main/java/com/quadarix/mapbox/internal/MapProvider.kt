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
import com.quadarix.core.MPMultiPolygonGeometry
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
 * Shows the view models as GeoJSON features (markers, polygons, 2D models) in one source of the map's style.
 */
internal class MapProvider(
    private val mapboxMap: MapboxMap,
    mapView: View,
    apiKey: String,
    useDefaultStyle: Boolean
) : MPIMapProvider {
    private val cameraOperator = CameraOperator(mapboxMap, mapView)
    private val distanceMatrixService = DistanceMatrixService(apiKey)
    private val clickListener = OnMapClickListener { onClick(it) }
    private var style: Style? = null
    private var viewModels: List<MPViewModel> = emptyList()
    private var hiddenFeatures: List<MPFeatureType> = emptyList()
    private var selectedId: String? = null
    private var markerClickListener: MPOnMarkerClickListener? = null
    private var mapClickListener: IOnMapClickListener? = null
    private var cameraEventListener: MPCameraEventListener? = null
    private var moving = false

    init {
        val onStyleLoaded = Style.OnStyleLoaded {
            style = it
            publish()
        }
        // Without the default style the provider draws into the style the app loads.
        if (useDefaultStyle) mapboxMap.loadStyleUri(DEFAULT_STYLE, onStyleLoaded) else mapboxMap.getStyle(onStyleLoaded)
        mapboxMap.addOnMapClickListener(clickListener)
        mapboxMap.addOnCameraChangeListener {
            if (!moving) {
                moving = true
                cameraEventListener?.onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION)
            }
            cameraEventListener?.onCameraEvent(MPCameraEvent.ON_MOVE)
        }
        mapboxMap.addOnMapIdleListener {
            moving = false
            cameraEventListener?.onCameraEvent(MPCameraEvent.IDLE)
        }
    }

    override fun setViewModels(viewModels: MutableList<MPViewModel>, config: MPMapRendererConfig) {
        this.viewModels = viewModels.toList()
        publish()
    }

    override fun selectLocation(locationId: String?, showInfoWindow: Boolean, locationViewModel: MPLocationViewModel?) {
        selectedId = locationId
        publish()
    }

    override fun deselectLocation() {
        selectedId = null
        publish()
    }

    override fun getHiddenFeatures(): MutableList<MPFeatureType> = hiddenFeatures.toMutableList()

    override fun setHiddenFeatures(features: MutableList<MPFeatureType>?) {
        hiddenFeatures = features?.toList() ?: emptyList()
        publish()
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
        viewModels = emptyList()
        selectedId = null
        style?.removeStyleSource(SOURCE_ID)
    }

    override fun destroyMap(mapView: View?) {
        clear()
        mapboxMap.removeOnMapClickListener(clickListener)
        cameraEventListener = null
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
        val style = style ?: return
        val features = mutableListOf<Feature>()
        for (model in viewModels) {
            val data = model.propertyData
            if (!data.isVisible) continue
            val anchor = PointConverter.toPoint(model.anchor.latLng)
            features += feature(anchor, model, "marker").apply {
                addStringProperty("label", data.label)
                addStringProperty("labelColor", data.labelTextColor)
                addNumberProperty("labelSize", data.labelTextSize)
                model.image?.let {
                    style.addImage(model.id, it)
                    addStringProperty("icon", model.id)
                }
            }
            if (data.isPolygonVisible) {
                for (polygon in polygons(model)) {
                    val rings = polygon.gmsPath.map { ring ->
                        ring.map { PointConverter.toPoint(it) }.let { if (it.first() == it.last()) it else it + it.first() }
                    }
                    features += feature(Polygon.fromLngLats(rings), model, "polygon").apply {
                        addStringProperty("fillColor", data.fillColor)
                        addNumberProperty("fillOpacity", data.fillOpacity)
                        addStringProperty("strokeColor", data.strokeColor)
                        addNumberProperty("strokeWidth", data.strokeWidth)
                    }
                }
            }
            val model2D = model.model2DImage
            if (model2D != null && data.isModel2DVisibility && MPFeatureType.MODEL_2D !in hiddenFeatures) {
                val image = data.model2DImageId ?: "${model.id}-2d"
                style.addImage(image, model2D)
                features += feature(anchor, model, "model2d").apply {
                    addStringProperty("image", image)
                    addNumberProperty("bearing", data.model2DBearing)
                    addNumberProperty("width", data.model2DWidthMeters)
                    addNumberProperty("height", data.model2DHeightMeters)
                }
            }
        }
        val collection = FeatureCollection.fromFeatures(features)
        val source = style.getSource(SOURCE_ID) as GeoJsonSource?
        if (source == null) style.addSource(GeoJsonSource.Builder(SOURCE_ID).featureCollection(collection).build())
        else source.featureCollection(collection)
    }

    private fun feature(geometry: Geometry, model: MPViewModel, kind: String) =
        Feature.fromGeometry(geometry, JsonObject(), model.id).apply {
            addStringProperty("kind", kind)
            addBooleanProperty("selected", model.id == selectedId)
        }

    private fun polygons(model: MPViewModel): List<MPPolygonGeometry> = when (val geometry = model.geometry) {
        is MPPolygonGeometry -> listOf(geometry)
        is MPMultiPolygonGeometry -> geometry.toMPPolygonGeometries()
        else -> emptyList()
    }

    /**
     * A tap on a marker's icon goes to the marker click listener, unless the model is not selectable or clickable;
     * any other tap to the map click listener.
     */
    private fun onClick(point: Point): Boolean {
        val tap = mapboxMap.pixelForCoordinate(point)
        val hit = viewModels.lastOrNull { isMarkerAt(it, tap) }
        val listener = markerClickListener
        if (hit != null && listener != null && hit.propertyData.isSelectable && hit.propertyData.isMarkerClickable) {
            return listener.onMarkerClick(object : MPIMarker {
                override fun getId(): String = hit.id

                override fun getTitle(): String? = hit.propertyData.label
            })
        }
        mapClickListener?.onMapClick(point.toMPLatLng())
        return false
    }

    private fun isMarkerAt(model: MPViewModel, tap: ScreenCoordinate): Boolean {
        val icon = model.image ?: return false
        if (!model.propertyData.isVisible) return false
        val at = mapboxMap.pixelForCoordinate(PointConverter.toPoint(model.anchor.latLng))
        return abs(at.x - tap.x) <= icon.width / 2.0 && abs(at.y - tap.y) <= icon.height / 2.0
    }

    companion object {
        private const val SOURCE_ID = "quadarix-view-models"
        private const val DEFAULT_STYLE = "mapbox://styles/mapbox/light-v10"
    }
}
