/*
 * Fetches the AR device manager binder from the service manager on the common fork-join pool, then
 * wraps it as the device manager interface.
 */
package com.htc.vr.client

import com.htc.vr.core.IARDeviceManager
import java.util.concurrent.CompletableFuture

class ARRemoteManager internal constructor(
  private val mServiceManager : VRServiceManager
) {
  
  fun acquireARDeviceManagerAsync( ) : CompletableFuture< IARDeviceManager? > {
    return CompletableFuture.supplyAsync {
      mServiceManager.acquireService( "com.htc.vr.core.IARDeviceManager" )
      ?.let { IARDeviceManager.Stub.asInterface( it ) } ?: run {
        com.htc.vr.core.Logger.w( "[ARRemoteManager] unable to find service: com.htc.vr.core.IARDeviceManager" )
        null
      }
    }
  }
}
