/*
 * Notifies the tracking's availability listener of a model change whenever the model-name flow
 * emits a name.
 */
package com.htc.vr.client

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ManagerModelNameCollector(
    private val job: ManagerStateLinkJob
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {

        // Null emissions are dropped, and the name itself is never passed on.
        if (value != null) {

            withContext(job.tracking.mScope.coroutineContext) {
                job.tracking.mAvailableListener?.onModelChanged()
            }
        }
    }
}
