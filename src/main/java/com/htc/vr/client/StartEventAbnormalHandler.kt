/*
 * Handles an event from the event link. An abnormal hand event marks both hands inactive and
 * notifies the listener in the tracking scope. It then closes the state link and acquires a new
 * one. Any other event code is only logged.
 */
package com.htc.vr.client

import com.htc.vr.core.EventLink
import com.htc.vr.core.Logger
import com.htc.vr.ext.HandExt
import kotlinx.coroutines.launch

class StartEventAbnormalHandler(
    private val event: EventLink.Event,
    private val tracking: VRHandTracking,
) {

    operator fun invoke() {
        when (event.code) {
            HandExt.EVENT_ABNORMAL -> {

                Logger.d("[VRHandTracking] onAbnormal(${tracking.mData?.activeRight}, ${tracking.mData?.activeLeft})")

                // Only flags that are true are cleared, so a null mData leaves nothing to reset.
                if (tracking.mData?.activeRight == true) {
                    tracking.mData?.activeRight = false
                }

                if (tracking.mData?.activeLeft == true) {
                    tracking.mData?.activeLeft = false
                }

                tracking.mScope.launch {
                    tracking.mAvailableListener?.onAbnormal()
                }

                tracking.mStateLink?.close()

                // The old link is closed and mData is cleared before a new link is acquired.
                tracking.mStateLink = null
                tracking.mData = null
                tracking.mStateLink = tracking.acquireStateLink()
            }

            else -> {
                Logger.w("Unknown event is ${event.code}")
            }
        }
    }
}
