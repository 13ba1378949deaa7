/*
 * Routes a host activity's callbacks to a VR activity delegate built from that activity and the
 * module's host version code. Most overrides pass arguments and return values through unchanged.
 * Callbacks that are not overridden keep the inert defaults inherited from
 * DefaultActivityDelegate. The back key is the exception: it finishes the activity directly
 * instead of forwarding.
 */
package com.htc.vr.client

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import com.htc.vr.sdk.VRActivityDelegate
import java.util.concurrent.CompletableFuture

/**
 * Forwards activity callbacks to {@link VRActivityDelegate}
 */
internal class MainActivityDelegate internal constructor(

  module : MainClientModule, private val mActivity : Activity

) : DefaultActivityDelegate( ) {
  /**
   * Created once at construction, so every forwarded call reaches the same instance tied to
   * mActivity.
   */
  private val mVR = VRActivityDelegate( mActivity, module.config.hostVersionCode )
  
  /**
   * Only this onCreate overload reaches the VR delegate; the PersistableBundle overload keeps the
   * empty default.
   */
  override fun onCreate( savedInstanceState : Bundle? ) {
    // Sets the flag ahead of forwarding onCreate, so it is in place by the time that call runs.
    mVR.setUsingRenderBaseActivity( true )
    mVR.onCreate( savedInstanceState )
  }
  
  override fun onStart( ) {
    mVR.onStart( )
  }
  
  override fun onResume( ) {
    mVR.onResume( )
  }
  
  override fun onPause( ) {
    mVR.onPause( )
  }
  
  override fun onStop( ) {
    mVR.onStop( )
  }
  
  override fun onDestroy( ) {
    mVR.onDestroy( )
  }
  
  override fun onWindowFocusChanged( hasFocus : Boolean ) {
    mVR.onWindowFocusChanged( hasFocus )
  }
  
  override fun onLowMemory( ) {
    mVR.onLowMemory( )
  }
  
  override fun onConfigurationChanged( newConfig : Configuration ) {
    mVR.onConfigurationChanged( newConfig )
  }
  
  /**
   * Not forwarded: the activity finishes itself without consulting the VR delegate.
   */
  override fun onBackPressed( ) {
    mActivity.finish( )
  }
  
  override fun onKeyUp( keyCode : Int, event : KeyEvent ): Boolean {
    return mVR.onKeyUp( keyCode, event )
  }
  
  override fun onKeyDown( keyCode : Int, event: KeyEvent ): Boolean {
    return mVR.onKeyDown( keyCode, event )
  }
  
  override fun dispatchKeyEvent( event: KeyEvent ): Boolean {
    return mVR.dispatchKeyEvent( event )
  }
  
  override fun dispatchTouchEvent( ev: MotionEvent ): Boolean {
    return mVR.dispatchTouchEvent( ev )
  }

  override fun hookRequestedOrientation( requestedOrientation : Int ): Boolean {
    return mVR.hookRequestedOrientation( requestedOrientation )
  }

  override fun informStop( ): Unit {
    return mVR.informStop( )
  }

  override fun resyncWindow( ): Unit {
    mVR.resyncWindow( )
  }

  override fun hookSurface( surfaceView : SurfaceView ): Unit {
    mVR.hookSurface( surfaceView )
  }

  override fun getConfigData( key : String? ) : String? {
    return mVR.getConfigData( key )
  }

  override fun getConfigBundle( key : String? ) : Bundle? {
    return mVR.getConfigBundle( key )
  }

  override fun supportExternalDisplay( ) : CompletableFuture< Boolean > {
    return mVR.supportExternalDisplay( )
  }

  /**
   * Forwarded under a different name, onPostPause, on the VR delegate.
   */
  override fun postPause( ) {
    mVR.onPostPause( )
  }

  override fun setVRPresentView( view : View ) : Unit {
    mVR.setVRPresentView( view )
  }

  override fun setCustomContextSurfaceType( type : Int ) {
    mVR.setCustomContextSurfaceType( type )
  }

  override fun doVRStartActivity( runnable: Runnable ) {
    mVR.doVRStartActivity( runnable )
  }

  /**
   * Maps to closeActivityInternal on the VR delegate.
   */
  override fun closeVrActivity( ) {
    mVR.closeActivityInternal( )
  }
}
