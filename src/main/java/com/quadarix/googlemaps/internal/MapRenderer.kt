/*
 * Places location view models on a Google map and hides markers, icons or labels that overlap on
 * screen. Each renderLocations call is one render pass. It hides models dropped since the last
 * pass, then resets and updates the existing view states. It may run collision sorting on the IO
 * dispatcher, creates and adds view states on the main dispatcher, and then renders on the main
 * dispatcher. The steps meet through one ReentrantLock, two conditions and four AtomicBoolean
 * flags: each step sets its flag and signals, and the pass resets all four flags at its end.
 * Collision sorting indexes on-screen rectangles in an R-tree and visits models in order of
 * smallest geometry area first.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Point
import android.graphics.RectF
import com.github.davidmoten.rtree.Entries
import com.github.davidmoten.rtree.Entry
import com.github.davidmoten.rtree.RTree
import com.github.davidmoten.rtree.geometry.Rectangle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPClusterViewModel
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.toLatLng
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both dispatchers are constructor parameters defaulting to Main and IO, so every hop between
 * threads in a render pass goes through these two values.
 */
internal class MapRenderer(
    mMap: GoogleMap,
    provider: MapProvider,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    companion object {
        /**
         * Held in the companion, so it is shared by all renderers; each new instance overwrites it
         * with its own provider's density.
         */
        private var screenDensity: Float? = 1.0F

        /**
         * Multiplies by the density and truncates toward zero, for example 10 dp at density 2.75
         * gives 27.5, returned as 27. The density must be non-null or the !! throws.
         */
        internal fun getInPixels(uiValueInDp: Int): Int {
            return (screenDensity!! * uiValueInDp).toInt()
        }
    }

    private val map: GoogleMap = mMap
    private var selectedModel: MPViewModel? = null
    private var destroyed = false
    private lateinit var mCurrentProjection: Projection
    private var locationModels: MutableList<MPViewModel> = ArrayList<MPViewModel>()
    /**
     * Keyed by view model id. It is a concurrent map because main and IO coroutines of one pass
     * read and change it at the same time.
     */
    internal val viewStates: MutableMap<String, ViewState> = ConcurrentHashMap<String, ViewState>()
    /**
     * Filled during sortMarkerIcons and read only by the collision methods called from that same
     * sort.
     */
    private val screenPoints: MutableMap<String, Point> = HashMap<String, Point>()
    /**
     * lockCondition wakes the pass when updates and sorting finish; renderCondition wakes it when
     * rendering and hiding finish.
     */
    internal val lock = ReentrantLock()
    private val lockCondition = lock.newCondition()
    internal val renderCondition = lock.newCondition()
    /**
     * These flags belong to the instance, so they track a single render pass; renderLocations
     * clears all four when the pass ends.
     */
    private val updatesComplete: AtomicBoolean = AtomicBoolean(false)
    private val sortComplete: AtomicBoolean = AtomicBoolean(false)
    internal val renderComplete: AtomicBoolean = AtomicBoolean(false)
    private val hideComplete: AtomicBoolean = AtomicBoolean(false)

    init {
        screenDensity = provider.screenDensity
    }

    /**
     * Projects each anchored model to a screen point. Models with a visible view state go into an
     * R-tree, and each of them is then checked against its overlapping neighbours with the chosen
     * collision strategy. The result is left in view state visibility, and sortComplete is
     * signalled at the end.
     */
    private fun sortMarkerIcons(
        locationModels: List<MPViewModel>,
        collisionBehaviour: MPCollisionHandling
    ) {

        val entryList = ArrayList<Entry<MPViewModel, Rectangle>>()
        val openList = ArrayList<MPViewModel>()

        for (location in locationModels) {
            var success = true
            val anchor = location.anchor
            if (anchor != null) {
                val pos = mCurrentProjection.toScreenLocation(anchor.latLng.toLatLng())
                screenPoints[location.id] = pos
                val viewState = viewStates[location.id]
                // Models with no view state or an invisible one are neither indexed nor checked,
                // but their screen point is still stored.
                if (viewState != null && viewState.isVisible()) {
                    try {
                        // If markerToRectangle throws, the model is logged and left out of both
                        // the index and the list to check.
                        entryList.add(Entries.entry<MPViewModel, Rectangle>(location, viewState.markerToRectangle(pos)))
                    } catch (ise: IllegalStateException) {
                        MPDebugLog.LogW(getTAG(this@MapRenderer), ise.message ?: "")
                        MPDebugLog.Assert(true, ise.message ?: "")
                        success = false
                    }
                } else {
                    success = false
                }
            } else {
                success = false
            }
            if (success) {
                openList.add(location)
            }
        }

        // Ascending by area, so smaller geometries get to hide their neighbours first; a model
        // hidden by an earlier one returns early when its own turn comes.
        val openArray = openList.sortedWith(AreaComparator)
        // Builds the tree in bulk from all entries before any query, so every query sees every
        // indexed model.
        val index = RTree.create(entryList)
        // Each model's query uses its own rectangle, so the result always includes the model
        // itself.
        for (sortedLocation in openArray) {
            val pos = screenPoints[sortedLocation.id]
            val viewState = viewStates[sortedLocation.id]
            if (pos != null && viewState != null) {
                try {
                    when (collisionBehaviour) {
                        MPCollisionHandling.REMOVE_ICON_FIRST -> resolveIconCollisions(
                            sortedLocation,
                            queryEntries(index, viewState.markerToRectangle(pos))
                        )

                        MPCollisionHandling.REMOVE_LABEL_FIRST -> resolveLabelCollisions(
                            sortedLocation,
                            queryEntries(index, viewState.markerToRectangle(pos))
                        )

                        MPCollisionHandling.REMOVE_ICON_AND_LABEL -> hideCollidingIcons(
                            sortedLocation,
                            queryEntries(index, viewState.markerToRectangle(pos))
                        )

                        else -> {
                        }
                    }
                } catch (ise: IllegalStateException) {
                    MPDebugLog.LogW(getTAG(this), ise.message ?: "")
                    MPDebugLog.Assert(true, ise.message ?: "")
                }
            }
        }
        // Must run even when nothing was indexed, or renderLocations would wait forever on
        // lockCondition.
        lock.withLock {
            sortComplete.set(true)
            lockCondition.signalAll()
        }
    }

    private fun queryEntries(index: RTree<MPViewModel, Rectangle>, searchRectangle: Rectangle): MutableList<MPViewModel> {
        val itemList = ArrayList<MPViewModel>(100)
        // Returns entries within distance 0.1 of the rectangle, so rectangles that touch or nearly
        // touch count as neighbours.
        index.search(searchRectangle, 0.1).forEach { itemList.add(it.value()) }
        return itemList
    }

    /**
     * Runs on the main dispatcher. It sets hideComplete and signals renderCondition, which the
     * second wait in renderLocations needs.
     */
    private fun hideMarkers(models: List<MPViewModel>) {
        for (model in models) {
            val viewState = viewStates[model.id]
            // Cluster view states are removed from the map of states and destroyed, while other
            // models only have their view state hidden.
            if (model is MPClusterViewModel) {
                viewStates.remove(model.id)
                CoroutineScope(mainDispatcher).launch { ViewStateDestroyer(viewState).execute() }
            } else {
                viewState?.hide()
            }
        }
        lock.withLock {
            hideComplete.set(true)
            renderCondition.signalAll()
        }
    }

    /**
     * Called inline by renderLocations, so updatesComplete is already true by the time that method
     * first waits.
     */
    private fun computeUpdates(models: List<MPViewModel>) {
        for (model in models) {
            val viewState = viewStates[model.id]
            viewState?.updateViewModel(model)
        }
        lock.withLock {
            updatesComplete.set(true)
            lockCondition.signalAll()
        }
    }

    /**
     * Pushes each view state's pending changes to the map, so renderLocations calls it on the main
     * dispatcher.
     */
    private fun doRender(models: List<MPViewModel>) {
        for (model in models) {
            val viewState = viewStates[model.id]
            viewState?.doUpdate(map)
        }
    }

    /**
     * Restores marker, polygon, label and ground overlay visibility before the sort decides again
     * what to hide.
     */
    private fun resetMarkerVisibility(models: List<MPViewModel>) {
        for (model in models) {
            val viewState = viewStates[model.id]
            viewState?.resetMarker()
            viewState?.resetPolygon()
            viewState?.resetLabel()
            viewState?.resetGroundOverlay()
        }
    }

    /**
     * Creates view states on IO into a private map, adds their markers on the calling dispatcher,
     * then publishes them on IO. renderLocations launches this on main, so the map calls run
     * there.
     */
    private suspend fun addMarkers(models: List<MPViewModel>) {
        val newViewStates: MutableMap<String, ViewState> = HashMap()
        withContext(ioDispatcher) {
            ViewStateCreator(models, this@MapRenderer, newViewStates).execute()
        }

        for (viewState in newViewStates.values) {
            viewState.addMarker(map)
        }
        withContext(ioDispatcher) {
            ViewStatePublisher(this@MapRenderer, newViewStates).execute()
        }
    }

    /**
     * Label-first strategy. For each visible neighbour, only the first matching overlap applies,
     * tested in this order: icon over icon, own label over neighbour icon, label over label, own
     * icon over neighbour label. A neighbour with hasCollision is hidden or loses its label;
     * otherwise the item gives way if it has hasCollision.
     */
    private fun resolveLabelCollisions(item: MPViewModel, neighbours: List<MPViewModel>) {
        // One result means the query found only the item itself.
        if (neighbours.size <= 1) {
            return
        }

        val viewState = viewStates[item.id]
        // Skips an item that an earlier, smaller-area item has already hidden.
        if (viewState != null && !viewState.isVisible()) {
            return
        }

        val itemPoint = screenPoints[item.id]
        val iconRectF = viewState?.iconMarkerToRectF(itemPoint)
        val labelRect = viewState?.labelMarkerToRect(itemPoint)

        for (neighbour in neighbours) {
            if (neighbour == item) {
                continue
            }

            val neighbourState = viewStates[neighbour.id]
            if (neighbourState != null && neighbourState.isVisible()) {
                val neighbourPoint = screenPoints[neighbour.id]
                val neighbourIconRectF = neighbourState.iconMarkerToRectF(neighbourPoint)
                val neighbourLabelRect = neighbourState.labelMarkerToRect(neighbourPoint)
                if (iconRectF != null
                    && neighbourIconRectF != null
                    && RectF.intersects(iconRectF, neighbourIconRectF)
                    && item.propertyData.iconOpacity != 0.0
                ) {
                    // Icon overlay
                    if (neighbour.propertyData.hasCollision) {
                        // The continue skips the item's own check for this neighbour, so the item
                        // stays visible against it.
                        neighbourState.hideMarker()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        viewState?.hideMarker()
                    }
                } else if (neighbourIconRectF != null
                    && labelRect != null
                    && RectF.intersects(neighbourIconRectF, labelRect)
                    && neighbour.propertyData.iconOpacity != 0.0
                ) {
                    // Label overlay
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.hideMarker()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        // Only the item's label is hidden here; its icon stays.
                        viewState?.showLabel(false)
                    }
                } else if (labelRect != null
                    && neighbourLabelRect != null
                    && RectF.intersects(labelRect, neighbourLabelRect)
                ) {
                    // Label overlap
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.showLabel(false)
                    } else if (item.propertyData.hasCollision) {
                        viewState?.hideMarker()
                    }
                } else if (iconRectF != null
                    && neighbourLabelRect != null
                    && RectF.intersects(iconRectF, neighbourLabelRect)
                    && item.propertyData.iconOpacity != 0.0
                ) { // Label icon overlap
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.hideMarker()
                    } else if (item.propertyData.hasCollision) {
                        viewState?.showLabel(false)
                    }
                }
            }
        }
    }

    /**
     * Hides every visible neighbour returned by the R-tree query that has hasCollision set, with
     * no further geometry test. The item itself is never hidden here.
     */
    private fun hideCollidingIcons(item: MPViewModel, neighbours: List<MPViewModel>) {
        val viewState = viewStates[item.id]
        if (viewState != null && !viewState.isVisible()) {
            return
        }
        for (neighbour in neighbours) {
            if (item == neighbour) {
                continue
            }

            val neighbourState = viewStates[neighbour.id]
            if (neighbourState != null && neighbourState.isVisible()) {
                if (neighbour.propertyData.hasCollision) {
                    neighbourState.hideMarker()
                }
            }
        }
    }

    /**
     * Marks the renderer destroyed so a running pass stops at its next check. It destroys each
     * view state from a copied list, then empties the map.
     */
    internal fun clear() {
        destroyed = true
        val states = viewStates.values.toList()
        for (viewState in states) {
            viewState.destroy()
        }
        viewStates.clear()
    }

    internal fun getMarker(locationId: String): Marker? {
        return viewStates[locationId]?.marker
    }

    internal fun getViewState(id: String?): ViewState? {
        return id?.let { viewStates[it] }
    }

    /**
     * Runs on IO and blocks that thread twice on lock conditions: first until updates and sorting
     * are done, then until rendering and hiding are done. hideMarkers and sortMarkerIcons run
     * concurrently in their own scopes.
     */
    internal suspend fun renderLocations(
        locationViewModels: MutableList<MPViewModel>,
        config: MPMapRendererConfig
    ) = withContext(ioDispatcher) {
        // destroyed is checked again at later steps because clear can run while the pass is in
        // progress.
        if (destroyed) return@withContext
        mCurrentProjection = (config.projection as MPProjection).projection
        // Uses list difference by equality; for example previous A, B, C and new B, C, D hides
        // only A.
        val hiddenLocations = locationModels - locationViewModels.toSet()
        CoroutineScope(mainDispatcher).launch {
            hideMarkers(hiddenLocations)
        }

        // selectedModel only changes to a different selected model; it is never cleared here.
        val newSelection = locationViewModels.find { it.isSelected }
        if (newSelection != null && newSelection != selectedModel) {
            selectedModel = newSelection
        }

        if (destroyed) {
            return@withContext
        }

        resetMarkerVisibility(locationViewModels)

        // The updates come before the sort: updating a view model resets its marker state, which would undo the
        // sort's hiding.
        computeUpdates(locationViewModels)

        // With overlap allowed, or when the debug log's render-all check passes, sorting is
        // skipped and its flag is set directly so the wait below can end.
        if (config.collisionHandling.ofType(MPCollisionHandling.ALLOW_OVERLAP)
            || MPDebugLog.isRenderAll()
        ) {
            sortComplete.set(true)
        } else {
            CoroutineScope(ioDispatcher).launch {
                sortMarkerIcons(locationViewModels, config.collisionHandling)
            }
        }

        // addMarkers runs alongside the sort. A model whose view state does not yet exist is
        // skipped by every lookup in this pass.
        CoroutineScope(mainDispatcher).launch {
            addMarkers(locationViewModels)
        }

        lock.withLock {
            while (!updatesComplete.get() || !sortComplete.get()) {
                try {
                    lockCondition.await()
                } catch (e: InterruptedException) {
                    // Returning from the lambda still runs the also block, so the flags are reset
                    // even on interruption.
                    return@withContext
                }
            }
        }

        if (destroyed) {
            return@withContext
        }

        withContext(mainDispatcher) {
            doRender(locationViewModels)
        }

        // This wait also needs renderComplete, which this class itself only ever resets to false.
        lock.withLock {
            while (!renderComplete.get() || !hideComplete.get()) {
                try {
                    renderCondition.await()
                } catch (e: InterruptedException) {
                    return@withContext
                }
            }
        }
    }.also {
        // Runs after every exit from withContext, including the early returns, so the next pass
        // starts with all flags false.
        updatesComplete.set(false)
        sortComplete.set(false)
        renderComplete.set(false)
        hideComplete.set(false)

        // After clear, the previous models are dropped; otherwise this pass's list becomes the
        // baseline for the next hidden-model difference.
        if (destroyed) {
            locationModels.clear()
            viewStates.clear()
        } else {
            locationModels = locationViewModels
        }
    }

    /**
     * Orders by geometry area, smallest first; for example areas 4.0 and 9.0 compare as -1. Nulls
     * throw through !!, but sortedWith on a list of non-null models never passes one.
     */
    private object AreaComparator : Comparator<MPViewModel> {
        override fun compare(first: MPViewModel?, second: MPViewModel?): Int {
            return if (first!!.geometry.area > second!!.geometry.area) {
                1
            } else if (first.geometry.area < second.geometry.area) {
                -1
            } else {
                0
            }
        }
    }

    /**
     * Icon-first strategy, testing overlaps in this order: label over label, neighbour label over
     * own icon, icon over icon, own label over neighbour icon. Neighbours with hasCollision lose
     * their whole marker or their icon; otherwise the item loses its marker, icon or label if it
     * has hasCollision.
     */
    private fun resolveIconCollisions(item: MPViewModel, neighbours: List<MPViewModel>) {
        if (neighbours.size <= 1) {
            return
        }

        val viewState = viewStates[item.id]
        if (viewState != null && !viewState.isVisible()) {
            return
        }

        val itemPoint = screenPoints[item.id]
        val iconRectF = viewState?.iconMarkerToRectF(itemPoint)
        val labelRect = viewState?.labelMarkerToRect(itemPoint)

        for (neighbour in neighbours) {
            if (neighbour == item) {
                continue
            }

            val neighbourState = viewStates[neighbour.id]
            if (neighbourState != null && neighbourState.isVisible()) {
                val neighbourPoint = screenPoints[neighbour.id]
                val neighbourIconRectF = neighbourState.iconMarkerToRectF(neighbourPoint)
                val neighbourLabelRect = neighbourState.labelMarkerToRect(neighbourPoint)
                // Label overlap is tested first here, so when labels and icons both overlap, the
                // label rule decides the outcome.
                if (labelRect != null
                    && neighbourLabelRect != null
                    && RectF.intersects(labelRect, neighbourLabelRect)
                ) { // Label overlap
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.hideMarker()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        viewState?.hideMarker()
                    }
                } else if (neighbourLabelRect != null
                    && iconRectF != null
                    && RectF.intersects(neighbourLabelRect, iconRectF)
                    && neighbour.propertyData.iconOpacity != 0.0
                ) { // [Label] [Icon] overlap
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.hideMarker()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        viewState?.hideIcon()
                    }
                } else if (iconRectF != null
                    && neighbourIconRectF != null
                    && RectF.intersects(iconRectF, neighbourIconRectF)
                    && item.propertyData.iconOpacity != 0.0
                ) { // Icon overlap
                    if (neighbour.propertyData.hasCollision) {
                        // Only the neighbour's icon is hidden; its label can remain.
                        neighbourState.hideIcon()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        viewState?.hideIcon()
                    }
                } else if (labelRect != null
                    && neighbourIconRectF != null
                    && RectF.intersects(labelRect, neighbourIconRectF)
                    && item.propertyData.iconOpacity != 0.0
                ) { // [Icon] [Label] overlap
                    if (neighbour.propertyData.hasCollision) {
                        neighbourState.hideIcon()
                        continue
                    }
                    if (item.propertyData.hasCollision) {
                        // The item keeps its icon and loses only its label.
                        viewState?.showLabel(false)
                    }
                }
            }
        }
    }
}
