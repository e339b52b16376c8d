package com.quadarix.googlemaps.internal

/**
 * Destroys a [ViewState]. `null` is accepted and ignored.
 */
internal class ViewStateDestroyer(
    private val state: ViewState?
) {
    fun execute() {
        // A null state is a no-op, so callers need not check first.
        state?.destroy()
    }
}
