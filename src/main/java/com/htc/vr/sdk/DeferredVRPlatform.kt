/*
 * Records calls made on this platform and replays them later on a real VRPlatformInterface. Each
 * recording method checks that it runs on the main looper's thread and appends a lambda that
 * repeats the same call with the same arguments. execute runs the queue in order on the given
 * platform and then empties it, so each recorded call is delivered once. dispatchKeyEvent,
 * onKeyDown and dispatchTouchEvent record nothing and return false, and setFadeOutEnable is
 * ignored.
 */
package com.htc.vr.sdk

import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

class DeferredVRPlatform : VRPlatformInterface {

    /**
     * Lambdas with a VRPlatformInterface receiver, so execute can run each one against whichever
     * platform it is given. Appended in call order, for example onCreate then onStart then
     * onResume.
     */
    private val mCommands = mutableListOf<VRPlatformInterface.() -> Unit>()

    /**
     * No looper check here. If a command throws, clear is skipped and the commands already run
     * stay queued, so a later execute would run them again.
     */
    fun execute(platform: VRPlatformInterface) {
        for (command in mCommands) {
            platform.command()
        }
        mCommands.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // check throws IllegalStateException when called from any other thread. This keeps every
        // append to mCommands on the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onCreate(savedInstanceState) }
    }

    override fun onStart() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onStart() }
    }

    override fun onResume() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onResume() }
    }

    override fun onPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onPause() }
    }

    override fun onStop() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onStop() }
    }

    override fun onDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onDestroy() }
    }

    override fun onOverlayDestroy() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onOverlayDestroy() }
    }

    override fun onLowMemory() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onLowMemory() }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onWindowFocusChanged(hasFocus) }
    }

    /**
     * Neither recorded nor forwarded. The event is reported as unhandled at once, and the same
     * holds for onKeyDown and dispatchTouchEvent.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return false
    }

    override fun setPresentView(view: View?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { setPresentView(view) }
    }

    override fun closeVrActivity() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { closeVrActivity() }
    }

    override fun onVrEnvironmentVerifyCompleted(hasExternalDisplay: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onVrEnvironmentVerifyCompleted(hasExternalDisplay) }
    }

    override fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { setUsingRenderBaseActivity(usingRenderBaseActivity) }
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun registerMirrorScreenSettingCallback(callback: VRMiracastConnector.Callback?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { registerMirrorScreenSettingCallback(callback) }
    }

    override fun setCustomContextSurfaceType(customContextSurfaceType: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { setCustomContextSurfaceType(customContextSurfaceType) }
    }

    override fun hookSurface(surfaceView: SurfaceView?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { hookSurface(surfaceView) }
    }

    override fun onConfigChanged(data: Bundle) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onConfigChanged(data) }
    }

    /**
     * Not recorded, so a fade-out type set before execute never reaches the real platform.
     */
    override fun setFadeOutEnable(fadeOutType: Int) {
        // do nothing
    }

    override fun setHUDConfig(hudConfig: IntArray) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The lambda captures the array reference, so changes to hudConfig made before execute are
        // what the real platform receives. The same applies to terms and values below.
        mCommands += { setHUDConfig(hudConfig) }
    }

    override fun setHUDOutputData(terms: IntArray, values: IntArray, dataSize: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { setHUDOutputData(terms, values, dataSize) }
    }

    override fun onPostPause() {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onPostPause() }
    }

    override fun onOemBinderChanged(binder: IBinder?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        mCommands += { onOemBinderChanged(binder) }
    }

}
