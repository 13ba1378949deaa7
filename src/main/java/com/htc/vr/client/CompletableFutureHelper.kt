/*
 * Defines a callback shape for future completion, plus a file-private helper that delivers a
 * future's completion to a Handler's thread by posting the callback to it.
 */
package com.htc.vr.client

import android.os.Handler
import java.util.concurrent.CompletableFuture

internal typealias AsyncEventHandler< T > = ( result : T, error : Throwable? ) -> Unit

@Suppress( "NOTHING_TO_INLINE" )
private inline fun < T > CompletableFuture< T >.whenCompleteAsync( uiHandler : Handler,
                                                                   noinline eventHandler : AsyncEventHandler< T > ) : CompletableFuture< T > {
  // run the completion callback on the handler's thread
  return whenCompleteAsync( eventHandler, { command: Runnable -> uiHandler.post( command ) } )
}
