package com.quadarix.googlemaps.internal

import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPDebugLog

internal object Utils {
    /**
     * A colour string and opacity as a colour int; null without a colour, opacity 1 without one.
     */
    fun convertColorInt(color: String?, opacity: Float?): Int? = color?.let { ViewState.getColorInt(it, opacity ?: 1f) }
}

internal fun getTAG(obj: Any): String = obj.javaClass.simpleName

internal val Any.TAG: String
    @JvmName("tagOf") get() = getTAG(this)

/**
 * The marker, or null when it can no longer be used (a marker of a map that is gone throws when touched).
 */
internal fun Marker?.safeAccess(): Marker? = try {
    this?.also { it.isVisible }
} catch (e: RuntimeException) {
    null
}

@JvmName("safeAccessOf")
internal fun safeAccess(marker: Marker?): Marker? = marker.safeAccess()

/**
 * Applies block to the marker when there is one; a marker that can no longer be used is only logged.
 */
internal fun Marker?.safeApply(block: Marker.() -> Unit) {
    try {
        this?.block()
    } catch (e: RuntimeException) {
        MPDebugLog.LogW("safeApply", e.message ?: e.toString())
    }
}

@JvmName("safeApplyTo")
internal fun safeApply(marker: Marker?, block: Marker.() -> Unit) = marker.safeApply(block)
