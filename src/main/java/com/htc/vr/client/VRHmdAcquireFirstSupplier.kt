/*
 * Gets the IVRHmd service from the manager's service manager and wraps it in a VRHmd with a
 * release callback. It returns null when no binder is acquired.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRHmd
import com.htc.vr.core.ReflectionHelper
import java.util.function.Supplier

internal class VRHmdAcquireFirstSupplier(val manager: VRHmdManager): Supplier<VRHmd?> {
	override fun get(): VRHmd? {
		val binder = manager.mServiceManager.acquireService(IVRHmd::class.java.canonicalName!!)
		val hmd = binder?.let { ReflectionHelper.asInterface(it, IVRHmd::class.java) as IVRHmd }
		return hmd?.let {
			VRHmd( it, { manager.mServiceManager.releaseService(it) })
		}
	}
}
