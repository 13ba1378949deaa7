/*
 * Composites two eye textures side by side into one compositor layer that is twice the eye width.
 * The caller draws on its own GL thread with drawLeftEye and drawRightEye. The first draw shares
 * the caller's current EGL context with the rendering thread, and each draw renders into its half
 * of the target there. Once both halves hold a frame, the buffers are swapped. The Layer callbacks
 * attach and detach the output surface.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.GLES20
import android.util.Log
import android.view.Surface

import com.htc.vr.core.GLHelper
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.TextureRenderer
import com.htc.vr.core.VRCompositor
import com.htc.vr.core.VRCompositorLayerConfig

import java.nio.FloatBuffer
import java.util.concurrent.ExecutionException

/**
 * insert 2 eye frames into a double wide VR render target.
 */
class DoubleWideRenderer(compositor: VRCompositor) {

    private val mRenderingThread = RenderingThread()
    private val mLayer = Layer()
    private val mRenderer: TextureRenderer

    private val mTargetBufferLeft: FloatBuffer
    private val mTargetBufferRight: FloatBuffer
    /**
     * These two flags are changed only inside blocks handed to mRenderingThread.executeWait.
     */
    private var mLeftFrameReady = false
    private var mRightFrameReady = false
    private var mContextAttached = false

    init {
        val info = compositor.info
        // For example, eyes of 1024x1024 give a 2048x1024 layer.
        val width = info.eyeWidth * 2
        val height = info.eyeHeight

        // config layer
        val config = VRCompositorLayerConfig()
        config.leftEyeTargets.add(VRCompositorLayerConfig.renderTargetLeftEye)
        config.rightEyeTargets.add(VRCompositorLayerConfig.renderTargetRightEye)

        // register layer
        compositor.registerLayer(mLayer, width, height, 0, config)

        mRenderer = TextureRenderer.create()
        mTargetBufferLeft = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectLeftHalf)
        mTargetBufferRight = GLHelper.createDirectBuffer(VRCompositorLayerConfig.targetRectRightHalf)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun drawLeftEye(textureID: Int) {
        // Submits the caller's pending GL commands before the texture is read through the shared
        // context.
        GLES20.glFlush()
        attachContext()

        mRenderingThread.executeWait {
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            // A second left frame before any right frame overwrites the left half. It is only
            // logged.
            if (mLeftFrameReady) {
                Log.w("VRCORE", "drawLeftEye: drop previous left frame")
            }
            mRenderer.render(textureID, mTargetBufferLeft)
            mLeftFrameReady = true
            doCheckSwapBuffers()
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun drawRightEye(textureID: Int) {
        GLES20.glFlush()
        attachContext()

        mRenderingThread.executeWait {
            if (!mRenderer.initialized) {
                mRenderer.initialize()
            }
            if (mRightFrameReady) {
                Log.w("VRCORE", "drawRightEye: drop previous right frame")
            }
            mRenderer.render(textureID, mTargetBufferRight)
            mRightFrameReady = true
            doCheckSwapBuffers()
        }
    }

    /**
     * Example: left, left, right gives one swap after the right frame. Both flags are then reset
     * for the next pair.
     */
    private fun doCheckSwapBuffers() {
        if (mLeftFrameReady && mRightFrameReady) {
            mLeftFrameReady = false
            mRightFrameReady = false
            mRenderingThread.swapBuffers()
        }
    }

    /**
     * Runs on the caller's thread, which must have a current EGL context. Only the context seen on
     * the first draw is ever shared, so later calls from other contexts reuse it.
     */
    private fun attachContext() {
        if (mContextAttached) {
            return
        }
        val shareContext: EGLContext = EGL14.eglGetCurrentContext()
        Log.i("VRCORE", "attach EGLContext from caller to renderer: $shareContext")
        mRenderingThread.attachContext(shareContext)
        mContextAttached = true
    }

    /**
     * Compositor callbacks that hand the layer's surface to the rendering thread, or take it away.
     */
    private inner class Layer : IVRCompositorLayer.Stub() {

        private var mSurface: Surface? = null

        override fun surfaceCreated(surface: Surface) {
            mSurface = surface
            mRenderingThread.attachSurface(surface)
        }

        override fun surfaceDestroyed() {
            mRenderingThread.detachSurface()
            mSurface = null
        }
    }

}
