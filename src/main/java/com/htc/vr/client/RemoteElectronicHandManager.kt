/*
 * Looks up the electronic-hand manager service asynchronously and completes the future with an
 * ElectronicHand wrapping it, or with null when the service is not available; close does nothing.
 */
package com.htc.vr.client

import android.os.Binder
import com.htc.vr.core.IElectronicHandManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper
import java.util.concurrent.CompletableFuture

class RemoteElectronicHandManager(private val mServiceManager: VRServiceManager) : AutoCloseable {
    override fun close() {
    }

    fun acquireFirstAsync(): CompletableFuture<ElectronicHand?> {
        return CompletableFuture.supplyAsync {
            val manager = mServiceManager.acquireService(
                IElectronicHandManager::class.java.canonicalName!!
            )
                ?.let { ReflectionHelper.asInterface(it, IElectronicHandManager::class.java) as IElectronicHandManager }
            if (manager != null) {
                this.manager = manager
                Logger.i("[RemoteElectronicHandManager] manager $manager")
                // The lambda gives this same manager back to mServiceManager, so release goes
                // through the service manager that issued it.
                ElectronicHand(manager, {
                    mServiceManager.releaseService(manager)
                })
            } else {
                null
            }
        }
    }

    private val mToken = Binder()
    internal var manager: IElectronicHandManager? = null

}
