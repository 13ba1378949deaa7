package com.htc.vr.client

import com.htc.vr.core.IVRCamera
import com.htc.vr.core.IVRCameraListener
import com.htc.vr.core.IVRCameraManager
import com.htc.vr.core.Logger
import java.util.concurrent.CompletableFuture

class VRCameraManager(val mBinder: IVRCameraManager) : AutoCloseable {
    private var mActiveCamera = CompletableFuture<IVRCamera>()
    private var mActiveCameraClosed = CompletableFuture<Unit>()

    private val mCameraListener = object : IVRCameraListener.Stub() {
        override fun onCameraAvailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraAvailable")
            // A future that is already completed ignores this, so a repeat before
            // onCameraUnavailable is dropped.
            mActiveCamera.complete(binder)
        }

        override fun onCameraUnavailable(binder: IVRCamera) {
            Logger.i("[VRCameraManager] onCameraUnavailable")
            synchronized(this@VRCameraManager) {
                // Complete the old closed future first so current holders see closure, then
                // replace both so the next camera starts fresh. Held under acquireFirst's lock,
                // so it never sees one future replaced and not the other.
                mActiveCameraClosed.complete(Unit)
                mActiveCameraClosed = CompletableFuture()
                mActiveCamera = CompletableFuture()
            }
        }
    }

    init {
        // Registered for the manager's lifetime; close() unregisters it.
        mBinder.registerCameraListener(mCameraListener)
    }

    override fun close() {
        mBinder.unregisterCameraListener(mCameraListener)
    }

    @Synchronized
    fun acquireFirst(): CompletableFuture<VRCamera> {
        Logger.i("[VRCameraManager] acquireFirst")
        // mActiveCameraClosed is read when the lambda runs, not when acquireFirst is called.
        return mActiveCamera.thenApply { binder ->
            VRCamera(binder, mActiveCameraClosed)
        }
    }
}
