/*
 * Acquires the eye-tracker manager service on a background thread and returns a VREyeTracker
 * obtained with this client's token, which close() later removes from the manager.
 */
package com.htc.vr.client

import android.os.Binder
import com.htc.vr.component.IVREyeTrackerManager
import com.htc.vr.core.Logger
import java.util.concurrent.CompletableFuture

class VREyeTrackerManager internal constructor(private val mServiceManager: VRServiceManager) : AutoCloseable{

    private var manager: IVREyeTrackerManager? = null
    /**
     * The same token goes to get() and remove().
     */
    private val mToken = Binder()

    fun acquireFirstAsync(): CompletableFuture<VREyeTracker?> {
        return CompletableFuture.supplyAsync {
            // A missing binder completes the future with null. Each call overwrites manager, which
            // the release callback reads only when it runs.
            mServiceManager.acquireService(IVREyeTrackerManager::class.java.canonicalName)?.let {
                Logger.i("binder $it")
                manager = IVREyeTrackerManager.Stub.asInterface(it)
                Logger.i("manager $manager")
                VREyeTracker(manager!!.get(mToken), { -> mServiceManager.releaseService((manager)!!) })
            }
        }
    }

    override fun close() {
        manager?.remove(mToken)
    }
}
