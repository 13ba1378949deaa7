/*
 * Suspends while collecting the data manager's modelName flow into a ManagerModelNameCollector.
 */
package com.htc.vr.client

import com.htc.vr.core.stateFlow

internal class ManagerStateLinkJob(
    val tracking: VRHandTracking
) {
    suspend operator fun invoke() {

        // Throws if mDataMgr is null when invoked.
        tracking.mDataMgr!!::modelName.stateFlow().collect(
            collector = ManagerModelNameCollector(this)
        )
    }
}
