/*
 * Acquires the hand-tracking and hand-gesture services asynchronously on CompletableFuture's
 * default executor. Both methods look the service up by its interface's canonical name and cast it
 * through ReflectionHelper. They reject it if its reported version is below the matching HandExt
 * constant. A missing or rejected service completes the future with null. An accepted one is
 * wrapped together with a callback that releases it.
 */
package com.htc.vr.client

import com.htc.vr.core.IVRHandGestureManager
import com.htc.vr.core.IVRHandTrackerManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper
import com.htc.vr.ext.HandExt
import java.util.concurrent.CompletableFuture

class VRHandManager internal constructor(private val mServiceManager: VRServiceManager) {

    fun acquireHandTrackingAsync(): CompletableFuture<VRHandTracking?> {
        return CompletableFuture.supplyAsync {
            val manager = mServiceManager.acquireService(IVRHandTrackerManager::class.java.canonicalName!!)?.let {
                ReflectionHelper.asInterface(it, IVRHandTrackerManager::class.java) as IVRHandTrackerManager
            }
            manager?.let {
                // An older service is released here at once, so only wrappers of accepted services
                // keep a reference.
                if (it.getVersion() < HandExt.Tracker.VERSION) {
                    mServiceManager.releaseService(it)
                    null
                }
                else {
                    VRHandTracking(it, { -> mServiceManager.releaseService(it) })
                }
            }
        }
    }

    fun acquireHandGestureAsync(): CompletableFuture<VRHandGesture?> {
        return CompletableFuture.supplyAsync {
            val manager = mServiceManager.acquireService(IVRHandGestureManager::class.java.canonicalName!!)?.let {
                ReflectionHelper.asInterface(it, IVRHandGestureManager::class.java) as IVRHandGestureManager
            }
            manager?.let {
                // The version is read once and logged before the comparison.
                val ver: Int = it.getVersion()
                Logger.d("gesture module version is $ver")
                if (ver < HandExt.Gesture.VERSION) {
                    mServiceManager.releaseService(it)
                    null
                }
                else {
                    VRHandGesture(it, { -> mServiceManager.releaseService(it) })
                }
            }
        }
    }
}
