/*
 * Acquires the developer-profile binder by interface name from the manager's service manager and
 * wraps it in a VRDevProfile, or returns null when no binder comes back.
 */
package com.htc.vr.client

import com.htc.vr.component.IVRDevProfile
import com.htc.vr.core.ReflectionHelper

import java.util.function.Supplier

internal class VRDevProfileAcquireFirstSupplier(internal val manager: VRDevProfileManager) :
  Supplier<VRDevProfile?> {
  override fun get(): VRDevProfile? {
    val serviceManager = manager.mServiceManager
    val binder = serviceManager.acquireService(IVRDevProfile::class.java.canonicalName!!)
    val service = binder?.let { ReflectionHelper.asInterface(it, IVRDevProfile::class.java) as IVRDevProfile }
    return service?.let {
      // Closing the returned profile invokes this release lambda, built from the same service and
      // this supplier.
      VRDevProfile(it, VRDevProfileReleaseLambda(it, this))
    }
  }
}
