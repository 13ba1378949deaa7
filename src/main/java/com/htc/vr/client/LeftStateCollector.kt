package com.htc.vr.client

import com.htc.vr.hand.Hand
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Reports the left hand's active state to the availability listener; null is skipped. */
internal class LeftStateCollector(
    private val job: LeftStateJob
) : FlowCollector<Boolean?> {

    override suspend fun emit(value: Boolean?) {
        if (value == null) return

        withContext(job.tracking.mScope.coroutineContext) {
            if (value) job.tracking.mAvailableListener?.onAvailable(Hand.LEFT)
            else job.tracking.mAvailableListener?.onUnavailable(Hand.LEFT)
        }
    }
}
