/*
 * Builds the eye tracker lazily: links a death recipient to the client binder, then blocks while
 * acquiring the first tracker.
 */
package com.htc.vr.sdk

import com.htc.vr.client.VRClient
import com.htc.vr.client.VREyeTracker

internal class EyeTrackerLazyInitializer(private val vrClient: VRClient?) : () -> VREyeTracker?{
    override fun invoke() =
        vrClient?.let {
            it.binder?.linkToDeath(EyeTrackingDeathRecipient, 0)
        }.let{
            vrClient?.eyeTrackerManager?.acquireFirstAsync()?.get()
        }
}
