/*
 * Wraps a remote camera binder, tagging every call with this instance's own Binder token. A
 * RemoteException is logged and swallowed, so getVRCameraInfo then returns null and the surface
 * calls return normally. When built by VRCameraManager, futureClosed completes once that camera
 * becomes unavailable.
 */
package com.htc.vr.client

import android.os.Binder
import android.os.RemoteException
import android.view.Surface
import com.htc.vr.VRCameraInfo
import com.htc.vr.core.IVRCamera
import com.htc.vr.core.Logger
import com.htc.vr.ext.fromBundle
import java.util.concurrent.CompletableFuture

class VRCamera(internal val binder: IVRCamera, val futureClosed: CompletableFuture<Unit>) {
    fun getVRCameraInfo(): VRCameraInfo? {
        Logger.i("[VRCamera] getVRCameraInfo2 $mToken")
        try {
            // A null bundle from the service gives null without calling fromBundle.
            return mVRCamera.getVRCameraInfo2(mToken)?.let { VRCameraInfo.fromBundle(it) }
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] $ex")
            ex.printStackTrace();
        }
        return null
    }

    fun attachSurface(surface: Surface) {
        Logger.i("[VRCamera] attachSurface")
        try {
            mVRCamera.registerImageUpdateSurface(mToken, surface)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] $ex")
            ex.printStackTrace();
        }
    }

    fun detachSurface() {
        Logger.i("[VRCamera] detachSurface")
        try {
            mVRCamera.unregisterImageUpdateSurface(mToken)
        } catch (ex: RemoteException) {
            Logger.w("[VRCamera] $ex")
            ex.printStackTrace();
        }
    }

    private val mVRCamera = binder
    /**
     * Created once per VRCamera, so each wrapper is its own token in remote calls.
     */
    private val mToken = Binder()
}
