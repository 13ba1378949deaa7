/*
 * Sequences one activity's lifecycle across three parts that become usable at different times. The
 * decorator is called at once, the objects built on connection are reached through whenConnected,
 * and the platform is reached through mPlatform. onCreate through onStop call them in that order,
 * and onDestroy reverses it. onDestroy sets mDestroyed, so a late connection or finish request
 * does nothing.
 */
package com.htc.vr.sdk

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import com.htc.vr.client.Logger
import com.htc.vr.core.VRAssetManager
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorManager
import com.htc.vr.sdk.bridge.ComponentBridge
import java.util.concurrent.CompletableFuture

/**
 * Joins the SDK for one activity. The decorator holds the session with the VR server; once its
 * VRClient is connected this builds the VRAndroidContext, RenderBase, ComponentBridge and the real
 * platform. Until then platform calls queue in a DeferredVRPlatform, and the calls for what the
 * connection builds queue here; both are replayed in order, RenderBase's first, so the platform
 * finds it created. All calls come on the main thread.
 *
 * The environment-verify value is the server's hasDevice: an external HMD display to present on.
 */
class VRActivityDelegate(private val mActivity: Activity, private val mHostVersionCode: Int) {

    private val mDecorator = VRActivityDecorator(mActivity)
    private val mDeferredPlatform = DeferredVRPlatform()
    /**
     * Starts as the deferred queue and is switched to VRPlatformImpl in connect(); every platform
     * call goes through this field.
     */
    private var mPlatform: VRPlatformInterface = mDeferredPlatform
    /**
     * Completed by onServerReady; a later complete() on an already completed CompletableFuture has
     * no effect.
     */
    private val mExternalDisplay = CompletableFuture<Boolean>()

    /**
     * Assigned only in connect(). Lifecycle uses sit behind whenConnected or the mConnected check,
     * so they never read it earlier.
     */
    private lateinit var mVRContext: VRAndroidContext
    private lateinit var mRenderBase: RenderBase
    private var mComponentBridge: ComponentBridge? = null
    /**
     * Set inside connect() before the queued calls are drained, and never cleared.
     */
    private var mConnected = false
    private var mDestroyed = false
    /**
     * Calls that arrived before connect(), in arrival order; drained once, after which
     * whenConnected runs calls directly.
     */
    private val mConnectedCalls = mutableListOf<() -> Unit>()

    /**
     * Keeps the context's compositor and its DoubleWideRenderer paired: both are set when
     * available, and both are cleared, renderer first, when unavailable.
     */
    private val mCompositorListener = object : VRCompositorManager.Listener() {
        override fun onCompositorAvailable(compositor: VRCompositor) {
            Logger.d("[VRActivityDelegate] compositor available")
            mVRContext.compositor = compositor
            mVRContext.doubleWideRenderer = DoubleWideRenderer(compositor)
        }

        override fun onCompositorUnavailable(compositor: VRCompositor) {
            Logger.d("[VRActivityDelegate] compositor unavailable")
            mVRContext.doubleWideRenderer = null
            mVRContext.compositor = null
        }
    }

    init {
        mDecorator.setListener(object : VRActivityDecorator.Listener() {
            // The only event that arrives off the main thread.
            override fun onConnected() {
                // Running connect() on the UI thread puts it on the same thread as the lifecycle
                // calls that read mConnected and mConnectedCalls.
                mActivity.runOnUiThread { connect() }
            }

            override fun onServerReady(hasDevice: Boolean) {
                Logger.d("[VRActivityDelegate] onServerReady hasDevice=$hasDevice")
                // The platform is told before the future completes, so anything chained on
                // supportExternalDisplay runs with the platform already informed.
                mPlatform.onVrEnvironmentVerifyCompleted(hasDevice)
                mExternalDisplay.complete(hasDevice)
            }

            // Also comes when the server connection ends, which may follow onDestroy.
            override fun onFinishActivity() {
                if (!mDestroyed) {
                    mPlatform.closeVrActivity()
                }
            }

            override fun onNativeReady() {
                // Queued like the lifecycle calls, since the bridge exists only after connect();
                // it stays null when the decorator had no VRClient.
                whenConnected { mComponentBridge?.onNativeReady() }
            }

            override fun onOemBinderChanged(binder: IBinder?) {
                mPlatform.onOemBinderChanged(binder)
            }

            override fun onConfigChanged(data: Bundle) {
                mPlatform.onConfigChanged(data)
            }
        })
    }

    private fun whenConnected(call: () -> Unit) {
        // For example, onCreate then onStart before connection queue two lambdas, and connect()
        // later runs RenderBase.onCreate and then onStart.
        if (mConnected) call() else mConnectedCalls += call
    }

    private fun connect() {
        // A connection that lands after onDestroy builds nothing, since onDestroy has already
        // passed the point where these objects are closed.
        if (mDestroyed) {
            return
        }
        val vrClient = mDecorator.vrClient
        Logger.d("[VRActivityDelegate] connected: $vrClient")
        mVRContext = VRAndroidContext(mDecorator.clientConfiguration, vrClient).apply {
            assetManager = mDecorator.assetManager?.let { VRAssetManager(it) }
            // A dex manager is made only when an asset manager exists.
            dexManager = assetManager?.let { DexManager(mActivity, it) }
            // The compositor and camera managers are taken from the decorator only when the client
            // configuration asks for remote ones, and are otherwise left unset here.
            if (clientConfiguration.useRemoteCompositor) {
                compositorManager = mDecorator.compositorManager?.also {
                    it.subscribeListener(mCompositorListener)
                }
            }
            if (clientConfiguration.useRemoteCamera) {
                cameraManager = mDecorator.cameraManager
            }
        }
        mRenderBase = RenderBase(mActivity, mVRContext)
        // With no VRClient there is no bridge, so every mComponentBridge?. call becomes a no-op.
        mComponentBridge = vrClient?.let { ComponentBridge(it) }

        // mConnected is set before draining, so a queued call that issues whenConnected runs it at
        // once instead of adding to the list being iterated.
        mConnected = true
        mConnectedCalls.forEach { it() }
        mConnectedCalls.clear()

        val platform = VRPlatformImpl(mActivity, mDecorator, mRenderBase)
        // mPlatform is switched only after the deferred calls are replayed, so no new platform
        // call overtakes a queued one.
        mDeferredPlatform.execute(platform)
        mPlatform = platform
    }

    fun setUsingRenderBaseActivity(usingRenderBaseActivity: Boolean) {
        mPlatform.setUsingRenderBaseActivity(usingRenderBaseActivity)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("[VRActivityDelegate] onCreate hostVersionCode=$mHostVersionCode")
        mDecorator.onCreate(savedInstanceState)
        whenConnected { mRenderBase.onCreate(savedInstanceState) }
        mPlatform.onCreate(savedInstanceState)
    }

    fun onStart() {
        mDecorator.onStart()
        whenConnected {
            mRenderBase.onStart()
            mComponentBridge?.onStart()
        }
        mPlatform.onStart()
    }

    fun onResume() {
        mDecorator.onResume()
        whenConnected {
            mRenderBase.onResume()
            mVRContext.arDeviceModule.onResume()
        }
        mPlatform.onResume()
    }

    fun onPause() {
        mDecorator.onPause()
        whenConnected {
            mRenderBase.onPause()
            mVRContext.arDeviceModule.onPause()
        }
        mPlatform.onPause()
    }

    /**
     * Goes only to the platform; the decorator and the connected objects have no post-pause step.
     */
    fun onPostPause() {
        mPlatform.onPostPause()
    }

    fun onStop() {
        mDecorator.onStop()
        whenConnected {
            mRenderBase.onStop()
            mComponentBridge?.onStop()
        }
        mPlatform.onStop()
    }

    /**
     * What the connection built is closed before the decorator closes the VRClient they use.
     */
    fun onDestroy() {
        // The platform and its overlay are torn down even when never connected, in which case the
        // calls go to the deferred platform.
        mPlatform.onDestroy()
        mPlatform.onOverlayDestroy()
        // Without a connection there is nothing to close, and queued connection calls never run,
        // because connect() now returns early.
        if (mConnected) {
            mRenderBase.onDestroy()
            // Unsubscribed before the context closes, so the listener cannot touch a closed
            // context.
            mVRContext.compositorManager?.unsubscribeListener(mCompositorListener)
            mComponentBridge?.run {
                close()
                eyeTrackingModule.close()
                electronicHandModule?.close()
            }
            mVRContext.close()
        }
        // Set before the decorator's onDestroy, so an onFinishActivity raised as the server
        // connection ends is ignored.
        mDestroyed = true
        mDecorator.onDestroy()
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        mPlatform.onWindowFocusChanged(hasFocus)
    }

    fun onLowMemory() {
        mPlatform.onLowMemory()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Only RenderBase hears about configuration changes, and only once connected.
        whenConnected { mRenderBase.onConfigurationChanged(newConfig) }
    }

    /** Keys go to the native runtime; the platform has the key-down. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        RenderBase.onNativeKeyDown(keyCode)
        return mPlatform.onKeyDown(keyCode, event)
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The native side gets every key-up, and the event is always reported as consumed.
        RenderBase.onNativeKeyUp(keyCode)
        return true
    }

    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return mPlatform.dispatchKeyEvent(event)
    }

    fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return mPlatform.dispatchTouchEvent(event)
    }

    /** The requested orientation is left to the activity. */
    fun hookRequestedOrientation(requestedOrientation: Int): Boolean {
        Logger.d("[VRActivityDelegate] hookRequestedOrientation $requestedOrientation")
        return false
    }

    /**
     * Only logs; nothing else reacts to the stop here.
     */
    fun informStop() {
        Logger.d("[VRActivityDelegate] informStop")
    }

    fun resyncWindow() {
        RenderBase.nativeResyncWindow()
    }

    fun hookSurface(surfaceView: SurfaceView) {
        mPlatform.hookSurface(surfaceView)
    }

    fun getConfigData(key: String?): String? {
        return mDecorator.getConfigData(key)
    }

    fun getConfigBundle(key: String?): Bundle? {
        return mDecorator.getConfigBundle(key)
    }

    /** Completes when the server is ready, with whether an external HMD display is there. */
    fun supportExternalDisplay(): CompletableFuture<Boolean> {
        // The same future is returned on every call, so callers before and after onServerReady
        // share one result.
        return mExternalDisplay
    }

    fun setVRPresentView(view: View) {
        mPlatform.setPresentView(view)
    }

    fun setCustomContextSurfaceType(type: Int) {
        mPlatform.setCustomContextSurfaceType(type)
    }

    /** Starts the fade-out, then runs the start. */
    fun doVRStartActivity(runnable: Runnable) {
        mPlatform.setFadeOutEnable(VRPlatform.FADEOUT_TYPE_STARTACTIVITY)
        runnable.run()
    }

    fun closeActivityInternal() {
        // Before connection this call waits in the deferred platform like the others.
        mPlatform.closeVrActivity()
    }
}
