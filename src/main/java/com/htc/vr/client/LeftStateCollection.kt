/*
 * Collects the left hand's active flag as a flow and, for each non-null value, calls onAvailable
 * or onUnavailable with Hand.LEFT.
 */
package com.htc.vr.client

import com.htc.vr.core.stateFlow
import com.htc.vr.hand.Hand
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

/** Reports changes of the left hand's active state to the availability listener. */
internal class LeftStateCollection(
    private val tracking: VRHandTracking
) {
    /**
     * mData must be set before calling, or the !! throws.
     */
    suspend fun start() = with(tracking) {
        mData!!::activeLeft
            .stateFlow()
            .collect {
                if (it == null) return@collect

                // Listener calls run in mScope's context, not in the collector's.
                withContext(mScope.coroutineContext) {
                    if (it) mAvailableListener?.onAvailable(Hand.LEFT)
                    else mAvailableListener?.onUnavailable(Hand.LEFT)
                }
            }
    }
}
