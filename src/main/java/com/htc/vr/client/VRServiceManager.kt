/*
 * Wraps the remote service manager so that acquiring or releasing a service by interface name logs
 * a RemoteException instead of throwing it. On that failure, acquiring returns null.
 */
package com.htc.vr.client

import android.os.IBinder
import android.os.IInterface
import android.os.RemoteException
import com.htc.vr.core.IVRServiceManager
import com.htc.vr.core.Logger
import com.htc.vr.core.ReflectionHelper

class VRServiceManager(private val mService: IVRServiceManager){
	fun acquireService(interfaceName: String): IBinder? = try {
		mService.acquireService(interfaceName)
	} catch (e: RemoteException) {
		Logger.w("[VRServiceManager] remote is dead")
		null
	}

	/**
	 * Looks up the service by T's canonical class name and converts the binder to T through
	 * ReflectionHelper, or returns null.
	 */
	inline fun<reified T: IInterface> acquireService(): T?{
		val name = T::class.java.canonicalName!!
		val binder = acquireService(name)
		return binder?.let{ ReflectionHelper.asInterface(it, T::class.java) as T }
	}

	fun releaseService(binder: IBinder){
		try {
			mService.releaseService(binder)
		} catch (e: RemoteException) {
			Logger.w("[VRServiceManager], remote is dead")
		}
	}

	/**
	 * Releases the same binder the interface was obtained from.
	 */
	fun releaseService( service: IInterface){
		releaseService(service.asBinder())
	}
}
