/*
 * Acquires a camera pose service from the service manager off the calling thread and wraps it in a
 * VRCameraPose.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRCameraPose
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class VRCameraPoseManager(internal val mServiceManager: VRServiceManager) {
    fun acquireFirstAsync(): CompletableFuture<VRCameraPose?> = 
            CompletableFuture.supplyAsync {
        val service = 
                mServiceManager.acquireService(IVRCameraPose::class.java.canonicalName!!)?.let {
            ReflectionHelper.asInterface(it, IVRCameraPose::class.java) as IVRCameraPose
        }

        // Null when no service was acquired; closing the returned pose releases this same service
        // through the manager.
        return@supplyAsync service?.let {service ->
            VRCameraPose(service) {
                mServiceManager.releaseService(service)
            }
        }
    }
}
