/*
 * Bridges a VR client's components to native code. Construction links a binder death recipient,
 * loads the first developer profile into native memory asynchronously, acquires hand tracking and
 * hand gesture devices asynchronously, and creates electronic hand and eye tracking modules,
 * handing each to a native setter. When a hand device is released or dies, its native pointer is
 * reset to 0, it is closed, and acquisition starts again. onStart and onStop fan the activity
 * lifecycle out to every component. close() unlinks the recipient, frees the profile and releases
 * both hand devices, synchronizing on the instance with the profile callback.
 */
package com.htc.vr.sdk.bridge

import android.os.IBinder
import com.htc.vr.DevProfile
import com.htc.vr.client.Logger
import com.htc.vr.client.VRClient
import com.htc.vr.client.VRHandManager
import com.htc.vr.sdk.ElectronicHandModule
import com.htc.vr.sdk.EyeTrackingModule

internal class ComponentBridge(val vrClient: VRClient) : AutoCloseable {
    var handTracking: HandTracking? = null
    var handGesture: HandGesture? = null
    var electronicHandModule: ElectronicHandModule? = null
    var profilePtr : Long = 0
    /**
     * Non-null and assigned only after the native setter returns in init, so onStart and onStop
     * call it without a null check.
     */
    val eyeTrackingModule: EyeTrackingModule

    private val TAG = "[${javaClass.simpleName}]"
    /**
     * Read and written only under the instance lock, so a profile either loads before close frees
     * it or is skipped.
     */
    private var closed = false

    private val deathRecipient = IBinder.DeathRecipient {
        Logger.d("$TAG VRClient is death.")
    }

    init {
        vrClient.binder.linkToDeath(deathRecipient, 0)

        /*
        * Get developer profile.
        */
        vrClient.profileManager?.let { manager ->
            manager.acquireFirstAsync()?.thenAccept { firstProfile ->
                synchronized(this) {
                    if (null != firstProfile && !closed)
                        // profilePtr stays 0 until the first profile arrives asynchronously; a null
                        // profile, or one arriving after close(), leaves it at 0.
                        profilePtr = nativeSetProfile(firstProfile.load())
                }
            }
        }

        // Without a hand manager neither hand component is acquired, and both fields stay null;
        // the lifecycle methods skip them through safe calls.
        vrClient.handManager?.let { manager ->
            initHandTracking(manager)
            initHandGesture(manager)
        }

        initElectronicHand(vrClient)

        /*
        * Get EyeTracking.
        */
        val module = EyeTrackingModule(vrClient)
        nativeSetEyeTrackingModule(module)
        eyeTrackingModule = module
    }

    private fun initHandTracking(manager: VRHandManager) {
        // The field stays null until this future completes with a non-null device. A null device
        // leaves it null and starts no retry.
        manager.acquireHandTrackingAsync().thenAccept { device ->
            Logger.d("$TAG acquireHandTrackingAsync thenAccept $device")
            if (null != device) {
                val tracking = HandTracking(device,
                        { _: Int, _: Long, _: Int, _: Int ->  false
                        }, {
                    freeHandTracking() // free native handle and release device
                    vrClient.handManager?.let { _manager -> // reacquire device
                        initHandTracking(_manager)
                    }
                })

                // Native code gets the handle before the Kotlin field is set. freeHandTracking
                // reverses this order by passing 0 first, so native code never keeps a handle to a
                // closed object.
                nSetWvrHandTracking(tracking.handle)

                Logger.d("$TAG tracking handle = ${tracking.handle}")
                handTracking = tracking
                device.died.thenAccept {
                    // device died: release it and reacquire
                    freeHandTracking()
                    vrClient.handManager?.let { _manager ->
                        initHandTracking(_manager)
                    }
                }
            }
        }
    }

    /**
     * With no tracking present it still pushes 0 to native code and leaves the field null.
     */
    private fun freeHandTracking() {
        nSetWvrHandTracking(0)
        handTracking?.close()
        handTracking = null
    }

    /**
     * Mirrors initHandTracking for gestures, with the same reacquire loop on release and on death.
     */
    private fun initHandGesture(manager: VRHandManager) {
        manager.acquireHandGestureAsync().thenAccept { device ->
            Logger.d("$TAG acquireHandGestureAsync thenAccept $device")
            if (null != device) {
                val gesture = HandGesture(device,
                        { _: Int, _: Long, _: Int, _: Int ->  false
                        }, {
                    freeHandGesture() // free native handle and release device
                    vrClient.handManager?.let { _manager -> // reacquire device
                        initHandGesture(_manager)
                    }
                })

                nSetWvrHandGesture(gesture.handle)

                Logger.d("$TAG gesture handle = ${gesture.handle}")
                handGesture = gesture
                device.died.thenAccept {
                    // device died: release it and reacquire
                    freeHandGesture()
                    vrClient.handManager?.let { _manager ->
                        initHandGesture(_manager)
                    }
                }
            }
        }
    }

    private fun freeHandGesture() {
        nSetWvrHandGesture(0)
        handGesture?.close()
        handGesture = null
    }

    private fun initElectronicHand(vrClient: VRClient) {
        Logger.d("$TAG initElectronicHand")
        // Created synchronously, unlike the hand devices, so this field is already set when init
        // returns.
        ElectronicHandModule(vrClient).also {
            nativeSetElectronicHandModule(it)
            electronicHandModule = it
        }
    }

    @Synchronized
    override fun close() {
        // Must pass the same recipient instance that init linked.
        vrClient.binder.unlinkToDeath(deathRecipient, 0)
        // Passes whatever profilePtr holds at close time, which is 0 if no profile was loaded yet;
        // a profile arriving later is not set.
        closed = true
        nativeFreeProfile(profilePtr)

        // Each free call clears its native pointer before closing the Kotlin object, so native
        // code drops the handle first.
        freeHandGesture()
        freeHandTracking()
    }

    /**
     * Components are notified in a fixed order: gesture, tracking, eye, then electronic hand.
     * onStop uses the same order.
     */
    fun onStart() {
        this.handGesture?.base?.onActivityStart()
        this.handTracking?.base?.onActivityStart()
        eyeTrackingModule.onActivityStart()
        electronicHandModule?.onActivityStart()
    }

    fun onStop() {
        this.handGesture?.base?.onActivityStop()
        this.handTracking?.base?.onActivityStop()
        eyeTrackingModule.onActivityStop()
        electronicHandModule?.onActivityStop()
    }

    /**
     * Only the electronic hand module receives the native-ready signal.
     */
    fun onNativeReady() {
        electronicHandModule?.onNativeReady()
    }

    private external fun nativeSetEyeTrackingModule(module: EyeTrackingModule)

    private external fun nativeSetElectronicHandModule(module: ElectronicHandModule)

    private external fun nativeSetProfile(profile: DevProfile) : Long

    private external fun nativeFreeProfile(profilePtr: Long)

    companion object {
        // JvmStatic exposes it as a static method, so callers need no bridge instance.
        @JvmStatic
        external fun nativePushConnectedEvent(deviceType: Int, connected: Boolean, timestamp: Long)

        @JvmStatic
        private external fun nPushEvent(eventType: Int, timestamp: Long, type: Int, state: Int): Boolean

        @JvmStatic
        private external fun nSetWvrHandGesture(gesturePtr: Long)

        @JvmStatic
        private external fun nSetWvrHandTracking(trackingPtr: Long)
    }
}
