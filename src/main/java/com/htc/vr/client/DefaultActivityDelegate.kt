/*
 * Supplies an inert implementation of the activity delegate so that subclasses override only the
 * callbacks they need. Lifecycle, window and configuration hooks have empty bodies. Every Boolean
 * event or dispatch method returns false, reporting the event as unhandled. Config lookups return
 * null, and external-display support resolves at once to false. A few key and motion methods are
 * declared open instead of override, so they come from this class rather than the interface.
 */
package com.htc.vr.client

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.htc.vr.client.abi.ActivityDelegate
import java.util.concurrent.CompletableFuture

/**
 * Provide empty impl for {@link ActivityDelegate}
 */
open class DefaultActivityDelegate : ActivityDelegate {
  /**
   * Only this overload is overridden by MainActivityDelegate; the PersistableBundle overload stays
   * empty there too.
   */
  override fun onCreate( savedInstanceState : Bundle? ) {
  }
  
  override fun onCreate( savedInstanceState : Bundle?, persistentState : PersistableBundle? ) {
  }
  
  override fun onPostCreate( savedInstanceState : Bundle? ) {
  }
  
  override fun onPostCreate( savedInstanceState : Bundle?, persistentState : PersistableBundle? ) {
  }
  
  override fun onRestart( ) {
  }
  
  override fun onStart( ) {
  }
  
  override fun onResume( ) {
  }
  
  override fun onPostResume( ) {
  }
  
  override fun onNewIntent( intent : Intent ) {
  }
  
  override fun onSaveInstanceState( outState : Bundle? ) {
  }
  
  override fun onSaveInstanceState( outState : Bundle?, outPersistentState : PersistableBundle? ) {
  }
  
  override fun onRestoreInstanceState( savedInstanceState : Bundle? ) {
  }
  
  override fun onRestoreInstanceState( savedInstanceState : Bundle?, persistentState : PersistableBundle? ) {
  }
  
  override fun onPause( ) {
  }
  
  override fun onUserLeaveHint( ) {
  }
  
  override fun onStop( ) {
  }
  
  override fun onDestroy( ) {
  }
  
  override fun onWindowAttributesChanged( params : WindowManager.LayoutParams ) {
  }
  
  override fun onWindowFocusChanged( hasFocus : Boolean ) {
  }
  
  override fun onAttachedToWindow( ) {
  }
  
  override fun onDetachedFromWindow( ) {
  }
  
  override fun onLowMemory( ) {
  }
  
  override fun onTrimMemory( level : Int ) {
  }
  
  override fun onConfigurationChanged( newConfig : Configuration ) {
  }
  
  override fun onTouchEvent( event : MotionEvent ): Boolean {
    return false
  }
  
  /**
   * Marked open rather than override, so ActivityDelegate does not declare it, and code holding
   * only that interface type cannot call it; subclasses may still override it.
   */
  open fun dispatchTouchEvent( ev : MotionEvent ): Boolean {
    return false
  }
  
  open fun onGenericMotionEvent( event : MotionEvent ): Boolean {
    return false
  }
  
  override fun onTrackballEvent( event : MotionEvent ): Boolean {
    return false
  }
  
  open fun dispatchGenericMotionEvent( ev : MotionEvent ): Boolean {
    return false
  }
  
  open fun onKeyDown( keyCode : Int, event : KeyEvent ): Boolean {
    return false
  }
  
  override fun onKeyUp( keyCode : Int, event : KeyEvent ): Boolean {
    return false
  }
  
  override fun onKeyLongPress( keyCode : Int, event : KeyEvent ): Boolean {
    return false
  }
  
  override fun onKeyMultiple( keyCode : Int, repeatCount : Int, event : KeyEvent ): Boolean {
    return false
  }
  
  override fun onKeyShortcut( keyCode : Int, event : KeyEvent ): Boolean {
    return false
  }
  
  open fun dispatchKeyEvent( event : KeyEvent ) : Boolean {
    return false
  }
  
  /**
   * Empty here, so the activity is not finished; MainActivityDelegate finishes it instead.
   */
  override fun onBackPressed( ) {
  }
  
  override fun onUserInteraction( ) {
  }
  
  override fun dispatchPopulateAccessibilityEvent( event : AccessibilityEvent ): Boolean {
    return false
  }
  
  override fun dispatchKeyShortcutEvent( event : KeyEvent ): Boolean {
    return false
  }
  
  override fun dispatchTrackballEvent( ev : MotionEvent ): Boolean {
    return false
  }
  
  /**
   * False for every requested orientation value.
   */
  override fun hookRequestedOrientation( requestedOrientation : Int ) : Boolean {
    return false
  }
  
  override fun informStop( ) : Unit {
  }
  
  override fun resyncWindow( ) : Unit {
  }
  
  override fun hookSurface( surfaceView : SurfaceView ) : Unit {
  }
  
  /**
   * Returns null for any key, including a null key.
   */
  override fun getConfigData( key : String? ) : String? {
    return null
  }
  
  override fun getConfigBundle( key : String? ) : Bundle? {
    return null
  }

  /**
   * Already completed, so stages chained onto it can run at once without waiting for any device
   * check.
   */
  override fun supportExternalDisplay( ) : CompletableFuture< Boolean > {
    return CompletableFuture.completedFuture( false )
  }

  override fun postPause( ) {
  }

  override fun setVRPresentView( view : View ) : Unit {
  }

  override fun setCustomContextSurfaceType( type : Int ) : Unit {
  }

  /**
   * The runnable is never run here; a subclass must invoke it if the activity start is meant to
   * happen.
   */
  override fun doVRStartActivity( runnable: Runnable ) {
  }

  override fun closeVrActivity( ) {
  }
}
