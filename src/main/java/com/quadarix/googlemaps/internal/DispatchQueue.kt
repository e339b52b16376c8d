package com.quadarix.googlemaps.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Runs the added jobs one after another, in the order added, on the dispatcher.
 */
internal class DispatchQueue(dispatcher: CoroutineDispatcher) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val jobs = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (job in jobs) job()
        }
    }

    fun add(job: suspend () -> Unit) {
        jobs.trySend(job)
    }

    /**
     * Drops the jobs not yet run and cancels the running one.
     */
    fun stop() {
        jobs.close()
        scope.cancel()
    }
}
