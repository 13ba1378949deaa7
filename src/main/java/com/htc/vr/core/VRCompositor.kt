/*
 * Client-side handle on a remote compositor that forwards output-surface and layer registrations
 * over the IVRCompositor binder. Only one output surface is tracked locally, so its register and
 * unregister calls must alternate; layers are not tracked. Dead-remote errors are logged, not
 * rethrown.
 */
package com.htc.vr.core

import android.os.Binder
import android.os.DeadObjectException
import android.util.Log
import android.view.Surface

class VRCompositor internal constructor(private val mBinder: IVRCompositor, val info: VRCompositorInfo)
{
    /**
     * The same token is sent with register and unregister, tying both calls to this handle.
     */
    private val mToken = Binder()
    private var mOutputSurface: Surface? = null

    fun registerOutputSurface(surface: Surface, width: Int, height: Int) {

        check(mOutputSurface == null)
        // The surface is recorded before the remote call, so the local state changes even when the
        // remote is dead.
        mOutputSurface = surface

        try {
            mBinder.registerOutputSurface(mToken, surface, width, height)
        } catch (ex: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerOutputSurface: remote is dead")
        }
    }

    fun unregisterOutputSurface(surface: Surface) {

        check(mOutputSurface == surface)
        mOutputSurface = null

        try {
            mBinder.unregisterOutputSurface(mToken)
        } catch (ex: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterOutputSurface: remote is dead")
        }
    }

    fun registerLayer(layer: IVRCompositorLayer, width: Int, height: Int, order: Int = 0, config: VRCompositorLayerConfig? = null) {

        // Non-positive sizes fail with IllegalArgumentException before any remote call.
        require(width > 0)
        require(height > 0)

        try {
            mBinder.registerLayer(layer, width, height, order, config?.toBundle())
        } catch (ex: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.registerLayer: remote is dead")
        }
    }

    fun unregisterLayer(layer: IVRCompositorLayer) {

        try {
            mBinder.unregisterLayer(layer)
        } catch (ex: DeadObjectException) {
            Log.w("VRCORE", "VRCompositor.unregisterLayer: remote is dead")
        }
    }
}
