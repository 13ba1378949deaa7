/*
 * Holds the asset, compositor, renderer, dex and camera managers for an Android VR client, and
 * mirrors some of them into a native peer. The peer is created when the object is constructed, and
 * the AR device module and renderer are pushed to it. makeCurrent and close forward to that peer,
 * with close destroying it.
 */
package com.htc.vr.sdk

import com.htc.vr.client.VRClient
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.VRAssetManager
import com.htc.vr.core.VRClientConfiguration
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorManager

class VRAndroidContext(
        val clientConfiguration: VRClientConfiguration,
        vrClient: VRClient?): AutoCloseable {
    val arDeviceModule: ARDeviceModule
    var assetManager: VRAssetManager? = null
    var compositorManager: VRCompositorManager? = null
    var compositor: VRCompositor? = null
    var doubleWideRenderer: DoubleWideRenderer? = null
        set(value) {
            field = value
            // Every assignment, including null, is forwarded to the native peer.
            nativeSetRenderer(nativeHandle, value)
        }
    var dexManager: DexManager? = null
    var cameraManager: IVRCameraManager? = null

    /**
     * Declared before the init block, so Kotlin's top-to-bottom initialization sets it before
     * nativeSetARDeviceModule uses it.
     */
    private val nativeHandle = nativeCreate()

    init {
        arDeviceModule = ARDeviceModule(vrClient).also {
            nativeSetARDeviceModule(nativeHandle, it)
        }
    }

    fun makeCurrent() {
        nativeMakeCurrent(nativeHandle)
    }

    override fun close() {
        nativeDestroy(nativeHandle)
    }

    private external fun nativeCreate(): Long
    private external fun nativeDestroy(nativeHandle: Long)
    private external fun nativeMakeCurrent(nativeHandle: Long)
    private external fun nativeSetARDeviceModule(nativeHandle: Long, arDeviceModule: ARDeviceModule)
    private external fun nativeSetRenderer(nativeHandle: Long, renderer: DoubleWideRenderer?)
}
