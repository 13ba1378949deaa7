/*
 * Owns an EGL display, config, context and window surface, and runs GL work on one dedicated
 * handler thread. Every public call posts a block to that thread's looper. As a result, EGL state
 * is only touched on that thread, and blocks run in the order they were posted. A context and a
 * surface are attached separately, in either order, and the thread is made current only once both
 * exist. Detaching either one first releases the current binding. Commands and buffer swaps that
 * arrive while nothing is current are dropped silently, while detachSurface and executeWait block
 * the caller until their block has run.
 */
package com.htc.vr.sdk

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import com.htc.vr.core.EGLHelper
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

internal class RenderingThread {
    private val handlerThread = HandlerThread("double-wide-renderer")
    private val handler: Handler
    private lateinit var eglConfig: EGLConfig
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    /**
     * True only while eglMakeCurrent has bound both the surface and the context on the handler
     * thread; execute, executeWait and swapBuffers skip their work when it is false.
     */
    private var attached: Boolean = false

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // Posted before any public method can post, so eglDisplay and the lateinit eglConfig are
        // set before any attach block reads them.
        handler.post { doInitialize() }
    }

    fun attachContext(shareContext : EGLContext = EGL14.EGL_NO_CONTEXT) {
        Log.d("VRCORE", "RenderingThread attachContext: shareContext=" + shareContext)
        handler.post {
            // Throws on the handler thread if attachContext runs twice without a detachContext
            // between.
            check(eglContext == EGL14.EGL_NO_CONTEXT)
            eglContext = EGLHelper.createDefaultContext(eglDisplay, eglConfig, shareContext)
            // Does nothing until a surface is also attached; the later attachSurface then
            // completes the binding.
            doAttachThread()
        }
    }

    fun detachContext() {
        Log.d("VRCORE", "RenderingThread detachContext")
        handler.post {
            check(eglContext != EGL14.EGL_NO_CONTEXT)
            doDetachThread()
            EGLHelper.destroyContext(eglDisplay, eglContext)
            eglContext = EGL14.EGL_NO_CONTEXT
        }
    }

    fun attachSurface(surface: Surface) {
        Log.d("VRCORE", "RenderingThread attachSurface: surface=" + surface)
        handler.post {
            check(eglSurface == EGL14.EGL_NO_SURFACE)
            eglSurface = EGLHelper.createDefaultWindowSurface(eglDisplay, eglConfig, surface)
            doAttachThread()
        }
    }

    fun detachSurface() {
        Log.d("VRCORE", "RenderingThread detachSurface")
        // get() below blocks the caller until the surface is destroyed, and rethrows a failed
        // check as ExecutionException; calling this from the handler thread itself would wait
        // forever on its own queued task.
        FutureTask<Unit> {
            check(eglSurface != EGL14.EGL_NO_SURFACE)
            doDetachThread()
            EGLHelper.destroySurface(eglDisplay, eglSurface)
            eglSurface = EGL14.EGL_NO_SURFACE
        }.apply {
            handler.post(this)
        }.apply {
            get()
        }
    }

    fun execute(command: () -> Unit) {
        handler.post {
            if (!attached) {
                return@post
            }
            command()
        }
    }

    @Suppress("UNUSED")
    @Throws(InterruptedException::class, ExecutionException::class)
    fun executeWait(command: () -> Unit) {
        FutureTask<Unit> {
            if (!attached) {
                return@FutureTask
            }
            command()
        }.apply {
            handler.post(this)
        }.apply {
            get()
        }
    }

    fun swapBuffers() {
        handler.post {
            if (!attached) {
                return@post
            }
            EGLHelper.swapBuffers(eglDisplay, eglSurface)
        }
    }

    private fun doTerminate() {
        check(eglSurface == EGL14.EGL_NO_SURFACE)
        check(eglContext == EGL14.EGL_NO_CONTEXT)
        check(!attached)
        val ret = EGL14.eglTerminate(eglDisplay)
        if (!ret) EGLHelper.checkError()
        eglDisplay = EGL14.EGL_NO_DISPLAY
    }

    private fun doAttachThread() {
        // Reached after every attach; with only one of context or surface present it returns at
        // the next check without binding.
        if (attached) return
        // Both a context and a surface are needed before making current
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            return
        }
        val ret = EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
        if (!ret) EGLHelper.checkError()
        attached = true
    }

    private fun doDetachThread() {
        if (!attached) return
        // Unbinds before the caller destroys the context or surface, so neither is destroyed while
        // current.
        val ret = EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        if (!ret) EGLHelper.checkError()
        attached = false
    }

    private fun doInitialize() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY)
        val version = IntArray(2)
        // Writes the major version into version[0] and the minor into version[1].
        val ret = EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        if (!ret) EGLHelper.checkError()
        eglConfig = EGLHelper.getWindowConfigRgb(eglDisplay)
    }
}
