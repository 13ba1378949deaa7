package com.htc.vr.client

import java.util.concurrent.CompletableFuture

class VRDevProfileManager internal constructor(internal val mServiceManager: VRServiceManager) {
    /** Completes with null when the service cannot be acquired. */
    fun acquireFirstAsync(): CompletableFuture<VRDevProfile?> =
        CompletableFuture.supplyAsync(VRDevProfileAcquireFirstSupplier(this))
}
