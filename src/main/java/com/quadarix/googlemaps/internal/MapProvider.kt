/*
 * Adapts one GoogleMap to the MPIMapProvider interface by building the camera operator, position
 * presenter, directions and distance matrix services and renderers on top of it and handing them
 * out through getters. Location view models pass through the DispatchQueue to MapRenderer, which
 * keeps the markers and the per-location view state. The marker and ground overlay click handlers
 * read that view state to choose between the feature or marker listener and the stored map click
 * listener. Shared state is the map click listener, the selected location and a route renderer
 * made on first request. Map setup and every listener registration are launched on the main
 * dispatcher.
 */
package com.quadarix.googlemaps.internal

import android.content.Context
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPFeatureType
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPMapStyleOptions
import com.quadarix.core.models.MPOnFeatureClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.MPMarker
import com.quadarix.googlemaps.R
import com.quadarix.googlemaps.converters.internal.TileOverlayOptionsConverter
import com.quadarix.googlemaps.converters.toMPLatLng
import com.quadarix.googlemaps.services.directions.DirectionsService
import com.quadarix.googlemaps.services.distancematrix.DistanceMatrixService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dispatchers are injected: main and IO go to MapRenderer and RouteRenderer, and the default
 * dispatcher goes only to the DispatchQueue.
 */
internal class MapProvider(
    mGoogleMap: GoogleMap,
    mGoogleAPIKey: String?,
    internal val context: Context,
    useQuadaRixStyle: Boolean = true,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : MPIMapProvider {
    internal val googleMap = mGoogleMap
    /**
     * Stays null until getRouteRenderer is first called, so stop and route-marker clicks in the
     * marker handler are dropped until then.
     */
    private var routeRenderer: RouteRenderer?= null
    private val apiKey = mGoogleAPIKey
    private val cameraOperator = CameraOperator(mGoogleMap)
    private val positionPresenter = PositionPresenter(mGoogleMap)
    private val directionsService = DirectionsService(mGoogleAPIKey, context)
    private val distanceMatrixService = DistanceMatrixService(mGoogleAPIKey, context)
    // Read by MapRenderer's constructor, so it is set before the renderer is made.
    internal val screenDensity = context.resources.displayMetrics.density
    /**
     * Kotlin initializes properties in declaration order, so the fields declared below, such as
     * dispatchQueue and the listeners, are not yet set while MapRenderer's constructor receives
     * this provider.
     */
    private val mapRenderer = MapRenderer(mGoogleMap, this, mainDispatcher, ioDispatcher)
    /**
     * setViewModels hands rendering work to this queue, and destroyMap stops it.
     */
    private val dispatchQueue = DispatchQueue(defaultDispatcher)

    /**
     * Kept so the ground overlay and marker handlers can turn clicks on non-selectable views into
     * map clicks; only setOnMapClickListener sets it.
     */
    private var mapClickListener: IOnMapClickListener?= null
    /**
     * Pairs the location id with its marker so deselectLocation can hide the info window without
     * asking the renderer again.
     */
    private var selectedLocation: Pair<String, Marker>?= null

    /**
     * The setup runs in a coroutine, so it happens after the constructor returns rather than
     * during it, and on the main dispatcher that GoogleMap calls expect.
     */
    init {
        CoroutineScope(mainDispatcher).launch {
            // When the flag is false, the map's current style is left as it is.
            if (useQuadaRixStyle) {
                googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        context,
                        R.raw.misdk_map_style
                    )
                )
            }

            // Disable Google's indoor maps and their level picker
            googleMap.setIndoorEnabled(false)
            googleMap.uiSettings.setIndoorLevelPickerEnabled(false)
            // Disable the toolbar
            googleMap.uiSettings.setMapToolbarEnabled(false)
            // Disable 3D buildings
            googleMap.setBuildingsEnabled(false)
            InitMap(context)
        }
    }

    override fun addTileOverlay(mpTileOverlayOptions: MPTileOverlayOptions): MPITileOverlay? {
        // When the map returns no overlay, null is passed on instead of a wrapper.
        var tileOverlay = googleMap.addTileOverlay(TileOverlayOptionsConverter.toTileOverlayOptions(mpTileOverlayOptions))
        return if (tileOverlay != null) TileOverlay(tileOverlay) else null
    }

    /**
     * The renderer is cleared first, then GoogleMap.clear removes every marker, overlay and shape
     * from the map itself.
     */
    override fun clear() {
        mapRenderer.clear()
        googleMap.clear()
    }

    /**
     * The selection is reset even when nothing was selected.
     */
    override fun deselectLocation() {
        selectedLocation?.let {
            safeAccess(it.second)?.hideInfoWindow()
        }
        selectedLocation = null
    }

    /**
     * Teardown order is clear, then the MapView lifecycle (only when the given view is a MapView),
     * then stopping the queue; a null or other view skips the middle step.
     */
    override fun destroyMap(mapView: View?) {
        clear()
        if (mapView != null && mapView is MapView) {
            mapView.onDestroy()
            mapView.removeAllViews()
        }
        dispatchQueue.stop()
    }

    override fun getCameraOperator(): MPICameraOperator {
       return cameraOperator
    }

    override fun getDirectionsService(): MPDirectionsServiceExternalInterface {
        return directionsService
    }

    override fun getDistanceMatrixService(): MPDistanceMatrixServiceInterface {
        return distanceMatrixService
    }

    /**
     * Hidden features are not handled: each call returns a new empty list, and the setter below
     * does nothing.
     */
    override fun getHiddenFeatures(): MutableList<MPFeatureType> {
        return emptyList<MPFeatureType>().toMutableList()
    }

    override fun setHiddenFeatures(features: MutableList<MPFeatureType>?) {
    }

    override fun getPositionPresenter(): MPIPositionPresenter {
        return positionPresenter
    }

    /**
     * Created on first call and reused afterwards; the !! holds because the branch above has just
     * assigned it.
     */
    override fun getRouteRenderer(): MPIRouteRenderer {
        if (routeRenderer == null) {
            routeRenderer = RouteRenderer(googleMap, context, mainDispatcher, ioDispatcher)
        }
        return routeRenderer!!
    }

    /**
     * A null id or an id without a rendered marker leaves the previous selection in place.
     */
    override fun selectLocation(locationId: String?, showInfoWindow: Boolean, locationViewModel: MPLocationViewModel?) {
        locationId?.let {
            val marker = mapRenderer.getMarker(locationId)
            if (marker != null) {
                selectedLocation = Pair(locationId, marker)
                if (showInfoWindow) safeAccess(marker)?.showInfoWindow()
            }
        }
    }

    /**
     * Passing null returns Google Maps to its default info window.
     */
    override fun setInfoWindowAdapter(infoWindowAdapter: IInfoWindowAdapter?) {
        if (infoWindowAdapter == null) {
            googleMap.setInfoWindowAdapter(null)
        }
        else {
            // We need to wrap the infoWindowAdapter into an adapter that Google Maps can use
            googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                // Each callback wraps the Google marker in a new MPMarker; if getInfoWindow yields
                // null, Google Maps asks getInfoContents instead.
                override fun getInfoWindow(marker: Marker): View? {
                    return infoWindowAdapter.infoWindow(MPMarker(marker))
                }

                override fun getInfoContents(marker: Marker): View? {
                    return infoWindowAdapter.infoContents(MPMarker(marker))
                }
            })
        }

    }

    /**
     * A null argument clears the custom style; the result is GoogleMap.setMapStyle's success flag.
     */
    override fun setMapStyle(mapStyleOptions: MPMapStyleOptions?): Boolean {
        return googleMap.setMapStyle((if (mapStyleOptions != null) MapStyleOptions(mapStyleOptions.json) else null))
    }

    override fun setOnCameraEventListener(listener: MPCameraEventListener?) {
        // Maps Google's reason codes to camera events, for example REASON_GESTURE becomes
        // MOVE_STARTED_GESTURE, and any unknown code is reported as an API animation.
        fun notifyCameraEvent(listener: MPCameraEventListener?, reason: Int) {
            listener?.onCameraEvent(
                when (reason) {
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> MPCameraEvent.MOVE_STARTED_GESTURE
                    GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
                    GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION
                    else -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
                }
            )
        }
        // Each call replaces all four camera listeners; a null listener still installs handlers
        // that do nothing.
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnCameraMoveStartedListener { notifyCameraEvent(listener, it) }
            googleMap.setOnCameraMoveListener { listener?.onCameraEvent(MPCameraEvent.ON_MOVE) }
            googleMap.setOnCameraMoveCanceledListener { listener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED) }
            googleMap.setOnCameraIdleListener { listener?.onCameraEvent(MPCameraEvent.IDLE) }
        }
    }

    override fun setOnExtrusionClickListener(onExtrusionClickListener: MPOnFeatureClickListener?) {
    }

    override fun setOnGroundoverlayClickListener(onGroundoverlayClickListener: MPOnFeatureClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            if (onGroundoverlayClickListener == null) {
                googleMap.setOnGroundOverlayClickListener(null)
            } else {
                // A null view state counts as selectable here, because null == false is false, so
                // only views explicitly marked not selectable become map clicks at the overlay's
                // position.
                googleMap.setOnGroundOverlayClickListener { groundOverlay ->
                    // Check if the view should be selectable
                    if (mapRenderer.getViewState(groundOverlay.tag as String?)?.isSelectable == false)
                        mapClickListener?.onMapClick(groundOverlay.position.toMPLatLng())
                    else
                        onGroundoverlayClickListener.onFeatureClicked(groundOverlay.tag as String)
                }
            }
        }
    }

    override fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            // A null listener still installs a handler, which then does nothing on click.
            googleMap.setOnInfoWindowClickListener {
                listener?.onInfoWindowClick(MPMarker(it))
            }
        }
    }

    override fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnInfoWindowCloseListener {
                listener?.onInfoWindowClick(MPMarker(it))
            }
        }
    }

    override fun setOnMapClickListener(listener: IOnMapClickListener?) {
        // Stored before the coroutine runs, so the overlay and marker handlers see the new
        // listener even before the Google listener is replaced.
        mapClickListener = listener
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnMapClickListener {
                listener?.onMapClick(it.toMPLatLng())
            }
        }
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: MPOnMarkerClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            if (onMarkerClickListener == null) {
                googleMap.setOnMarkerClickListener(null)
            } else {
                // Returning true tells Google Maps the click is consumed, so its default behaviour
                // (info window, camera move) is skipped; otherwise the result of onMarkerClick
                // decides.
                googleMap.setOnMarkerClickListener { marker ->
                    // Check if the view should be clickable
                    if (mapRenderer.getViewState(marker.tag as String?)?.isSelectable == false || mapRenderer.getViewState(marker.tag as String?)?.isMarkerClickable == false) {
                        mapClickListener?.onMapClick(marker.position.toMPLatLng())
                        true
                    } else {
                        // For tag "stopId_12", split gives ["stopId", "12"], so index 1 yields 12
                        // and the route renderer's listener gets stop 12.
                        if ((marker.tag is String) && (marker.tag as String).contains("stopId_")) {
                            val stopId = (marker.tag as String).split("_").getOrNull(1)
                            if (stopId != null) {
                                routeRenderer?.onMarkerClickedListener?.onStopClicked(stopId.toInt())
                            }
                        }
                        // Route start and end markers notify the route renderer and then still
                        // fall through to the general marker listener.
                        if (marker.tag == "START_MARKER" || marker.tag == "END_MARKER") {
                            routeRenderer?.onMarkerClickedListener?.onRouteMarkerClicked(marker.tag as String)
                        }
                        onMarkerClickListener.onMarkerClick(MPMarker(marker))
                    }
                }
            }
        }
    }

    override fun setOnModel3DClickListener(onModel3DClickListener: MPOnFeatureClickListener?) {
    }

    override fun setPadding(start: Int, top: Int, end: Int, bottom: Int) {
        // Unlike the listener setters, padding is applied straight away on the calling thread.
        googleMap.setPadding(start, top, end, bottom)
    }

    override fun setViewModels(locationViewModels: MutableList<MPViewModel>, config: MPMapRendererConfig) {
        // Rendering is queued rather than run on the caller's thread; the list is handed to the
        // renderer as given.
        dispatchQueue.add {
            mapRenderer.renderLocations(locationViewModels, config)
        }
    }
}
