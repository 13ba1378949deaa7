/*
 * Declares the callbacks and requests a host activity passes on to the runtime: lifecycle and
 * window events, memory and configuration changes, input events, and SDK calls such as config
 * lookup and starting activities. The Boolean input methods report whether the delegate consumed
 * the event, and in VRActivity a false lets the framework's default handling run.
 */
package com.htc.vr.client.abi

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
import java.util.concurrent.CompletableFuture

/** The host activity forwards its callbacks to this delegate. */
interface ActivityDelegate {
    fun onCreate(savedInstanceState: Bundle?)
    fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onPostCreate(savedInstanceState: Bundle?)
    fun onPostCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onRestart()
    fun onStart()
    fun onResume()
    fun onPostResume()
    fun onNewIntent(intent: Intent)
    fun onSaveInstanceState(outState: Bundle?)
    fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?)
    fun onRestoreInstanceState(savedInstanceState: Bundle?)
    fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    fun onPause()
    fun onUserLeaveHint()
    fun onStop()
    fun onDestroy()
    fun onWindowAttributesChanged(params: WindowManager.LayoutParams)
    fun onWindowFocusChanged(hasFocus: Boolean)
    fun onAttachedToWindow()
    fun onDetachedFromWindow()
    fun onLowMemory()
    fun onTrimMemory(level: Int)
    fun onConfigurationChanged(newConfig: Configuration)
    fun onTouchEvent(event: MotionEvent): Boolean
    fun onTrackballEvent(event: MotionEvent): Boolean
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean
    fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean
    fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean
    fun onBackPressed()
    fun onUserInteraction()
    fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean
    fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean
    fun dispatchTrackballEvent(ev: MotionEvent): Boolean
    /**
     * True means the delegate applies the orientation itself, and VRActivity then skips the
     * framework's setRequestedOrientation.
     */
    fun hookRequestedOrientation(requestedOrientation: Int): Boolean
    /**
     * VRActivity calls this from finish(), before the framework finishes the activity.
     */
    fun informStop()
    fun resyncWindow()
    fun hookSurface(surfaceView: SurfaceView)
    fun getConfigData(key: String?): String?
    fun getConfigBundle(key: String?): Bundle?
    fun supportExternalDisplay(): CompletableFuture<Boolean>
    /**
     * VRActivity calls this right after onPause, still inside its own onPause callback.
     */
    fun postPause()
    fun setVRPresentView(view: View)
    fun setCustomContextSurfaceType(type: Int)
    /**
     * The runnable performs the actual start; VRActivity passes its framework startActivity call,
     * so the delegate decides when it runs.
     */
    fun doVRStartActivity(runnable: Runnable)
    fun closeVrActivity()
}
