/*
 * Invoking it feeds tracking.mData's activeLeft flow into a LeftStateCollector; mData must be
 * non-null.
 */
package com.htc.vr.client

import com.htc.vr.core.stateFlow

internal class LeftStateJob(
    val tracking: VRHandTracking
) {
    suspend operator fun invoke() {

        tracking.mData!!::activeLeft.stateFlow().collect(
            collector = LeftStateCollector(this)
        )
    }
}
