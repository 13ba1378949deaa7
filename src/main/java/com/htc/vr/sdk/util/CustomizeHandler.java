/*
 * Sets up a GL worker thread. setConfigFromSurface must be called first: it initializes EGL and
 * picks a config. shareEGLContext then creates a GLES 3 context that shares objects with the given
 * one and makes it current on the looper's thread. Work posted to the handler afterwards runs with
 * that context current. runOnThreadSync blocks the caller until a Runnable has run on that thread.
 * quit uses it to unbind and destroy the context and surface before ending the looper.
 */
package com.htc.vr.sdk.util;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * A Handler whose thread holds an EGL context shared with another thread's, current on a 1x1
 * pbuffer, so GL objects made here are usable there.
 */
public class CustomizeHandler extends Handler {
    private static final String TAG = "CustomizeHandler";

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig = null;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    public CustomizeHandler(Looper looper, int renderConfig) {
        super(looper);
        // renderConfig is only logged.
        Log.d(TAG, "renderConfig = " + renderConfig);
    }

    /** Picks the config with the given EGL_CONFIG_ID, so the shared context matches the surface. */
    public void setConfigFromSurface(int eglConfigId) {
        // This runs on the calling thread and only stores the display and config. The context
        // itself is made on the handler's thread.
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(mDisplay, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_CONFIG_ID, eglConfigId, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config. With no match, count[0] is 0 and mConfig becomes null.
        EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
        mConfig = configs[0];
    }

    public void shareEGLContext(final EGLContext sharedContext) {
        runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                // Made inside runOnThreadSync because an EGL context is current only on the thread
                // that makes it current.
                mContext = EGL14.eglCreateContext(mDisplay, mConfig, sharedContext, contextAttribs, 0);
                int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
                mSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, surfaceAttribs, 0);
                EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
            }
        });
    }

    /** Runs r on this handler's thread and returns once it has finished. */
    public void runOnThreadSync(final Runnable r) {
        // Running inline on the looper's own thread avoids waiting on a latch that only this same
        // thread could release.
        if (Looper.myLooper() == getLooper()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // countDown sits in finally so the waiting caller is released even if r
                    // throws.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt, the caller stops waiting and restores the interrupt flag. r may still
            // run later.
            Thread.currentThread().interrupt();
        }
    }

    public void quit() {
        runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                // Unbinding first, on the same thread, lets the destroy calls free the surface and
                // context at once instead of when they stop being current.
                EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mDisplay, mSurface);
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
        });
        // quitSafely still runs messages already due, then stops the looper once the teardown
        // above is done.
        getLooper().quitSafely();
    }
}
