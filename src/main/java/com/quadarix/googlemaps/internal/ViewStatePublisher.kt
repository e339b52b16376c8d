package com.quadarix.googlemaps.internal

import kotlin.concurrent.withLock

/**
 * Merges the newly created [viewStates] into the renderer's map, then marks
 * the render as complete and wakes all threads waiting on the render
 * condition.
 */
internal class ViewStatePublisher(
    private val renderer: MapRenderer,
    private val viewStates: Map<String, ViewState>
) {
    fun execute() {
        // States are merged before the flag is set, so a thread woken by the signal finds them.
        renderer.viewStates.putAll(viewStates)
        renderer.lock.withLock {
            renderer.renderComplete.set(true)
            renderer.renderCondition.signalAll()
        }
    }
}
