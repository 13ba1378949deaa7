package com.htc.vr.client

import com.htc.vr.component.IVRDevProfile

/** Releases the developer's profile service through the supplier's service manager. */
internal class VRDevProfileReleaseLambda(
    private val profile: IVRDevProfile,
    private val supplier: VRDevProfileAcquireFirstSupplier
) : () -> Unit {
    override fun invoke() {
        supplier.manager.mServiceManager.releaseService(profile)
    }
}
