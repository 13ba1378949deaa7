/*
 * Wraps one EGL display, context, window surface and config for OpenGL ES 3 rendering on Android,
 * plus EGL images made from HardwareBuffers through native calls. The expected order is
 * initialize, then useDefaultWindowSurface, attachCurrentThread, drawing and swapBuffers, then
 * detachCurrentThread, releaseSurface and terminate. The m-prefixed fields carry this state
 * between calls, and checkError turns EGL failures into a RuntimeException. The companion's
 * helpers do the raw EGL work and can also be called without an instance.
 */
package com.htc.vr.core

import android.hardware.HardwareBuffer
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLObjectHandle
import android.opengl.EGLSurface
import android.opengl.GLUtils
import android.view.Surface

class EGLHelper {
    var mDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    var mSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    var mContext: EGLContext = EGL14.EGL_NO_CONTEXT
    /**
     * Only initialize sets this, so calling useDefaultWindowSurface before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mConfig: EGLConfig

    fun initialize(
        yuvExt: Boolean = false,
        shareContext : EGLContext = EGL14.EGL_NO_CONTEXT
    ) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (EGL14.EGL_NO_DISPLAY == mDisplay) {
            throw RuntimeException("EGL_NO_DISPLAY")
        }
        val ver = IntArray(2)
        // EGL writes the major version to ver[0] and the minor version to ver[1]; neither value is
        // read afterwards.
        if (!EGL14.eglInitialize(mDisplay, ver, 0, ver, 1)) {
            checkError()
        }
        // yuvExt selects a YUV-buffer config instead of an RGB one; both ask for ES3 renderability
        // and window surfaces, and both the context and any later surface use this same config.
        mConfig = if (yuvExt) getWindowConfigYuv(mDisplay) else getWindowConfigRgb(mDisplay)
        // A shareContext other than EGL_NO_CONTEXT lets this context share GL objects such as
        // textures with that context.
        mContext = createDefaultContext(mDisplay, mConfig, shareContext)
    }

    fun terminate() {
        // The context is destroyed while the display is still initialized, and each handle is
        // reset so later calls see the no-object value.
        destroyContext(mDisplay, mContext)
        mContext = EGL14.EGL_NO_CONTEXT
        if (!EGL14.eglTerminate(mDisplay)) {
            checkError()
        }
        mDisplay = EGL14.EGL_NO_DISPLAY
    }

    fun useDefaultWindowSurface(window: Surface) {
        // Only one window surface is held at a time, so releaseSurface must run before another
        // window can be used.
        if (EGL14.EGL_NO_SURFACE != mSurface) {
            throw IllegalStateException("mSurface is not EGL_NO_SURFACE")
        }
        mSurface = createDefaultWindowSurface(mDisplay, mConfig, window)
    }

    fun releaseSurface() {
        if (EGL14.EGL_NO_SURFACE == mSurface) {
            throw IllegalStateException("mSurface is EGL_NO_SURFACE")
        }
        destroySurface(mDisplay, mSurface)
        mSurface = EGL14.EGL_NO_SURFACE
    }

    fun attachCurrentThread() {
        // The same surface is bound for both draw and read; while mSurface is still
        // EGL_NO_SURFACE, this succeeds only if the driver allows surfaceless contexts.
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            checkError()
        }
    }

    fun detachCurrentThread() {
        // Unbinds the context and surfaces from the calling thread, so the context can be made
        // current on another thread or destroyed.
        if (!EGL14.eglMakeCurrent(
                mDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
        ) {
            checkError()
        }
    }

    fun swapBuffers() {
        swapBuffers(mDisplay, mSurface)
    }

    fun dump() {
        Logger.i("EGL_CLIENT_APIS: " + EGL14.eglQueryString(mDisplay, EGL14.EGL_CLIENT_APIS))
        Logger.i("EGL_VENDOR: " + EGL14.eglQueryString(mDisplay, EGL14.EGL_VENDOR))
        Logger.i("EGL_VERSION: " + EGL14.eglQueryString(mDisplay, EGL14.EGL_VERSION))
        Logger.i("EGL_EXTENSIONS: " + EGL14.eglQueryString(mDisplay, EGL14.EGL_EXTENSIONS))
    }

    /**
     * Wraps the native EGLImage handle returned by nCreateImage so it can be passed back to
     * destroyImage and imageTargetTexture2DOES.
     */
    class Image(handle: Long) : EGLObjectHandle(handle)

    fun createImage(hardwareBuffer: HardwareBuffer): Image {
        /**
         * Passes the raw native display and context handles, with the preserve flag set to true.
         */
        val handle =
            nCreateImage(mDisplay.getNativeHandle(), mContext.getNativeHandle(), hardwareBuffer, true)
        return Image(handle)
    }

    fun destroyImage(image: Image) {
        if (!nDestroyImage(mDisplay.getNativeHandle(), image.getNativeHandle())) {
            checkError()
        }
    }

    fun imageTargetTexture2DOES(target: Int, image: Image) {
        nImageTargetTexture2DOES(target, image.getNativeHandle())
        // The native call returns no status, so any failure is read back through glGetError.
        GLHelper.checkError()
    }

    private external fun nCreateImage(
        display: Long,
        context: Long,
        hardwareBuffer: HardwareBuffer,
        preserve: Boolean
    ): Long

    private external fun nDestroyImage(display: Long, image: Long): Boolean

    private external fun nImageTargetTexture2DOES(target: Int, image: Long)

    companion object {
        const val EGL_YUV_BUFFER_EXT = 0x3300
        const val EGL_YUV_ORDER_EXT = 0x3301
        const val EGL_YUV_ORDER_YUV_EXT = 0x3302
        const val EGL_YUV_ORDER_YVU_EXT = 0x3303
        const val EGL_YUV_ORDER_YUYV_EXT = 0x3304
        const val EGL_YUV_ORDER_UYVY_EXT = 0x3305
        const val EGL_YUV_ORDER_YVYU_EXT = 0x3306
        const val EGL_YUV_ORDER_VYUY_EXT = 0x3307
        const val EGL_YUV_ORDER_AYUV_EXT = 0x3308
        const val EGL_YUV_SUBSAMPLE_EXT = 0x3312
        const val EGL_YUV_SUBSAMPLE_4_2_0_EXT = 0x3313
        const val EGL_YUV_SUBSAMPLE_4_2_2_EXT = 0x3314
        const val EGL_YUV_SUBSAMPLE_4_4_4_EXT = 0x3315
        const val EGL_YUV_NUMBER_OF_PLANES_EXT = 0x3311
        const val EGL_YUV_CSC_STANDARD_EXT = 0x330A
        const val EGL_YUV_CSC_STANDARD_601_EXT = 0x330B
        const val EGL_YUV_CSC_STANDARD_709_EXT = 0x330C
        const val EGL_YUV_CSC_STANDARD_2020_EXT = 0x330D
        const val EGL_YUV_DEPTH_RANGE_EXT = 0x3317
        const val EGL_YUV_DEPTH_RANGE_LIMITED_EXT = 0x3318
        const val EGL_YUV_DEPTH_RANGE_FULL_EXT = 0x3319
        const val EGL_YUV_PLANE_BPP_EXT = 0x331A
        const val EGL_YUV_PLANE_BPP_0_EXT = 0x331B
        const val EGL_YUV_PLANE_BPP_8_EXT = 0x331C
        const val EGL_YUV_PLANE_BPP_10_EXT = 0x331D

        // This runs when the EGLHelper class is first initialized, so the vrcore library is loaded
        // and nInit has run before any external method is called.
        init {
            System.loadLibrary("vrcore")

            nInit()
        }

        @JvmStatic
        private external fun nInit()

        fun checkError() {
            // This reports only the latest error on this thread; if the failed call set none,
            // nothing is thrown and the caller continues with the value it got.
            val error = EGL14.eglGetError()
            if (error != EGL14.EGL_SUCCESS) {
                val str = String.format("EGL error: %s", GLUtils.getEGLErrorString(error))
                throw RuntimeException(str)
            }
        }

        fun getConfig(display: EGLDisplay, attributes: IntArray): EGLConfig {
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            if (!EGL14.eglChooseConfig(
                    display,
                    attributes,
                    0,
                    configs,
                    0,
                    configs.size,
                    numConfigs,
                    0
                )
            ) {
                checkError()
            }
            // Only the first match is requested; if none match, eglChooseConfig can still return
            // true and leave the slot null, so the !! throws NullPointerException.
            return configs[0]!!
        }

        fun getWindowConfigRgb(display: EGLDisplay): EGLConfig {
            val attributes = intArrayOf(
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE
            )
            return getConfig(display, attributes)
        }

        fun getWindowConfigYuv(display: EGLDisplay): EGLConfig {
            // Asks for a two-plane 4:2:0 YUV buffer in YUV order, with limited depth range, BT.601
            // color conversion and 8 bits per plane, which needs a driver that supports the YUV
            // surface extension.
            val attributes = intArrayOf(
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL_YUV_BUFFER_EXT,
                EGL_YUV_ORDER_EXT, EGL_YUV_ORDER_YUV_EXT,
                EGL_YUV_NUMBER_OF_PLANES_EXT, 2,
                EGL_YUV_SUBSAMPLE_EXT, EGL_YUV_SUBSAMPLE_4_2_0_EXT,
                EGL_YUV_DEPTH_RANGE_EXT, EGL_YUV_DEPTH_RANGE_LIMITED_EXT,
                EGL_YUV_CSC_STANDARD_EXT, EGL_YUV_CSC_STANDARD_601_EXT,
                EGL_YUV_PLANE_BPP_EXT, EGL_YUV_PLANE_BPP_8_EXT,
                EGL14.EGL_NONE
            )
            return getConfig(display, attributes)
        }

        fun createDefaultContext(
            display: EGLDisplay,
            config: EGLConfig,
            shareContext: EGLContext
        ): EGLContext {
            val attributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            )
            val context = EGL14.eglCreateContext(display, config, shareContext, attributes, 0)
            if (EGL14.EGL_NO_CONTEXT == context) {
                checkError()
            }
            return context
        }

        fun destroyContext(display: EGLDisplay, context: EGLContext) {
            if (!EGL14.eglDestroyContext(display, context)) {
                checkError()
            }
        }

        fun createDefaultWindowSurface(
            display: EGLDisplay,
            config: EGLConfig,
            window: Surface
        ): EGLSurface {
            val attributes = intArrayOf(
                EGL14.EGL_NONE
            )
            val surface = EGL14.eglCreateWindowSurface(display, config, window, attributes, 0)
            if (EGL14.EGL_NO_SURFACE == surface) {
                checkError()
            }
            return surface
        }

        fun destroySurface(display: EGLDisplay, surface: EGLSurface) {
            if (!EGL14.eglDestroySurface(display, surface)) {
                checkError()
            }
        }

        fun swapBuffers(display: EGLDisplay, surface: EGLSurface) {
            if (!EGL14.eglSwapBuffers(display, surface)) {
                checkError()
            }
        }
    }
}
