package com.quadarix.core

/**
 * Shows the user's position on the map.
 */
interface MPIPositionPresenter {
    val isVisible: Boolean

    fun setVisible(visible: Boolean)

    fun setMarkerOpacity(opacity: Float)

    fun update(newPosition: MPPositionResultInterface?, visibility: Boolean, opacity: Float)

    fun updateDisplayRule(displayRule: MPDisplayRule?)

    fun destroy()
}
