package com.htc.vr.client

import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.os.RemoteException
import com.htc.vr.core.AsyncServiceBinding
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture

internal class ClientModuleUpdater(

  private val mConfig : MainClientModule.Config

) {
  
  /** check for update and update client module if needed */
  fun updateAsync( ) : CompletableFuture< Boolean > {
    // step 1: get ClientUpdateService
    val intent : Intent =
      Intent( ).setClassName( "com.htc.vr.core.server", "com.htc.vr.core.server.VRBootstrapService" )
    
    val binding = AsyncServiceBinding.bindAsync( mConfig.applicationContext, intent )
    
    // A failure in any stage, including RemoteException or IOException from checkUpdate, becomes
    // false; whenComplete then unbinds on every path.
    return binding.future
    // step 2: invoke ClientUpdateService and check if there is any update
    .thenApplyAsync( {
      // Either interface may be null, and each null case ends as false rather than an exception.
      val bootstrapService : IVRBootstrapService? = IVRBootstrapService.Stub.asInterface( it )
      val service : IVRClientUpdateService? = bootstrapService?.getClientUpdateService( )
      
      if( service == null ) {
        Logger.i( "client update service is not available: $intent" )
        
        return@thenApplyAsync false
      }
      
      // The timing covers both the update check and the copy of the update file.
      val startTimestamp : Long = System.currentTimeMillis( )
      val result : Boolean = checkUpdate( service )
      val elapsed : Long = System.currentTimeMillis( ) - startTimestamp
      
      if( result ) {
        Logger.i( "(ClientModuleUpdater) update completed in ${elapsed}ms" )
      } else {
        Logger.i( "(ClientModuleUpdater) no update available" )
      }
      result
    } )
    .exceptionally { false }
    .whenComplete { _, _ ->
      AsyncServiceBinding.unbind( mConfig.applicationContext, binding )
    }
  }

  /**
   * @return true if client module has been updated, false if there is no update
   */
  @Throws( RemoteException::class, IOException::class )
  private fun checkUpdate( service : IVRClientUpdateService ) : Boolean {
    // check for update, see if update.apk is available or not
    val hasUpdate : Boolean = service.checkUpdate( mConfig.hostVersionCode, mConfig.hostVersionName,
        3099046, "3.99.46" )
    
    // no such update
    if( ! hasUpdate ) return false
    
    // prepare output file
    val updateDir : File = File( mConfig.moduleDir, "update" )
    
    // The result is ignored; if the directory is missing, opening the output stream throws and the
    // update reports false.
    updateDir.mkdirs( )
    
    val updateApk : File = File( updateDir, "client-module.apk" )
    
    // read update.apk and write to file
    service.openUpdateApk( ).use { inputFd: AssetFileDescriptor ->
      val input = inputFd.createInputStream( )
      // Any earlier client-module.apk is overwritten from the start.
      updateApk.outputStream( ).use { output: FileOutputStream ->
        // do the copy
        // throws IOException if failed to write output file (e.g. no space left)
        input.copyTo( output )
      }
    }
    
    // Reached only after the whole stream has been copied without an exception.
    return true
  }
}
