/*
 * Keeps a list of overlay surfaces, each backed by two external OES textures with their
 * SurfaceTextures and Surfaces, all created and released on a dedicated EGL HandlerThread. The
 * constructor must run on a thread with a current EGL context, and quit() must be the last call.
 * Producers draw into the Surfaces returned by getSurface. Each new frame is latched on the EGL
 * thread and sent to VRPlatform.nativeSetOverlayEGLImage with the size set by setSurfaceSize and
 * the pose set by setSurfacePose. The public methods are synchronized on this object, and texture
 * work is handed to the EGL thread through runOnThreadSync.
 */
package com.htc.vr.sdk.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.htc.vr.sdk.VRPlatform;
import com.htc.vr.sdk.util.CustomizeHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class OverlaySurfaces {
    private static final String TAG = "OverlaySurfaces";

    private List<OverlaySurface> mOverlaySurfaces = new ArrayList<>();
    private CustomizeHandler mEglHandler;

    /**
     * Expressed in nanoseconds to match System.nanoTime: 50 * 1000 * 1000 ns is 50 ms between
     * frames.
     */
    final private int mTimestampDelayMax = 50 * 1000 * 1000;
    private int mContextId;

    /**
     * Per-id state: slots 0 and 1 each pair a texture name with a SurfaceTexture and a Surface,
     * and both slots share one size, pose, timestamp and lock.
     */
    class OverlaySurface {
        int mId, mWidth, mHeight;
        float[] mPose;
        long mTimestamp;
        int[] mTextName = new int[2];
        SurfaceTexture[] mSurfaceTexture = new SurfaceTexture[2];
        Surface[] mSurface = new Surface[2];
        long mPreTimestamp = 0;
        final Object mSync = new Object();

        OverlaySurface(final int id, int[] textName) {
            mId = id;
            mWidth = 0;
            mHeight = 0;
            for(int i = 0; i < 2; i ++) {
                mTextName[i] = textName[i];
                final int texture = mTextName[i];
                mSurfaceTexture[i] = new SurfaceTexture(texture);
                // Passing mEglHandler makes frame callbacks run on the EGL thread, where
                // updateTexImage needs the shared context to be current.
                mSurfaceTexture[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    long currentTimestamp = System.nanoTime();
                    // mPreTimestamp is shared by both slots, so the gap is measured between frames
                    // of either texture; frames arriving at 0 and 60 ms exceed the 50 ms limit and
                    // are logged.
                    if (mPreTimestamp != 0 && currentTimestamp - mPreTimestamp > mTimestampDelayMax) {
                        Log.d(TAG, "onFrameAvailable() currentTimestamp = " + currentTimestamp
                                + " mPreTimestamp = " + mPreTimestamp
                                + " Camera frame delayed " + (currentTimestamp - mPreTimestamp) + " ms");
                    }
                    mPreTimestamp = currentTimestamp;
                    try {
                        // Holding mSync keeps setPose from replacing mPose or mTimestamp between
                        // the texture update and the native call.
                        synchronized (mSync) {
                            surfaceTexture.updateTexImage();
                            VRPlatform.nativeSetOverlayEGLImage(mContextId, id, texture, mWidth, mHeight, mPose, mTimestamp);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "onFrameAvailable e = " + e);
                    }
                    }
                }, mEglHandler);
                mSurface[i] = new Surface(mSurfaceTexture[i]);
            }
        }

        /**
         * The pose is copied, so the caller may reuse its array after the call; the pose and
         * timestamp change together under mSync.
         */
        void setPose(float[] pose, long timestamp) {
            synchronized (mSync) {
                if (mPose == null) {
                    mPose = new float[pose.length];
                }

                mPose = Arrays.copyOf(pose, pose.length);
                mTimestamp = timestamp;
            }
        }

        /**
         * Deletes GL textures and detaches from the GL context, so it has to run on the EGL
         * thread, as quit() and remove() arrange.
         */
        void release() {
            for(int i = 0; i < 2; i ++) {
                GLES30.glDeleteTextures(1, new int[]{mTextName[i]}, 0);
                if (mSurfaceTexture[i] != null) {
                    mSurfaceTexture[i].detachFromGLContext();
                    mSurfaceTexture[i].release();
                }
                mSurfaceTexture[i] = null;
                if (mSurface[i] != null) {
                    mSurface[i].release();
                }
                mSurface[i] = null;
            }
        }
    }

    /**
     * Captures the caller's current EGL display, context and draw surface, so it throws when no
     * context is current on the calling thread.
     */
    public OverlaySurfaces(final int contextId, final int renderConfig) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface drawableSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalArgumentException("EGL context is null");
        }
        // The config ID of the current draw surface is passed to the handler so that its EGL setup
        // can match the caller's surface configuration.
        int[] surfaceConfigId = new int[1];
        EGL14.eglQuerySurface(display, drawableSurface, EGL14
                .EGL_CONFIG_ID, surfaceConfigId, 0);

        mContextId = contextId;
        HandlerThread handlerThread = new HandlerThread("Overlay EGL Thread");
        handlerThread.start();
        mEglHandler = new CustomizeHandler(handlerThread.getLooper(), renderConfig);
        mEglHandler.setConfigFromSurface(surfaceConfigId[0]);
        mEglHandler.shareEGLContext(context);
    }

    /**
     * Releases every surface on the EGL thread and then quits it; mEglHandler is left null, so no
     * other method may be called afterwards.
     */
    public synchronized void quit() {
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                // Release Surface
                for (OverlaySurface os : mOverlaySurfaces) {
                    os.release();
                }
            }
        });
        mOverlaySurfaces.clear();

        // Quit custom handler
        mEglHandler.quit();
        mEglHandler = null;
    }

    /**
     * add() does not check for duplicates, so callers can use this first; lookups by id always
     * return the first match in the list.
     */
    public synchronized boolean containsId(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id)
                return true;
        }
        return false;
    }

    /**
     * Runs on the EGL thread and blocks until the texture pair and the OverlaySurface exist, so
     * getSurface(id) can be used as soon as this returns.
     */
    public synchronized void add(final int id) {
        mEglHandler.runOnThreadSync(new Runnable() {
        @Override
        public void run() {
            int textName[] = new int[2];
            int error_code_tex[] = new int[1];
            // Both textures use the external OES target with linear filtering and edge clamping,
            // as SurfaceTexture-backed textures need.
            GLES30.glGenTextures(1, error_code_tex, 0);
            int externalTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            GLES30.glBindTexture(externalTextureTarget, error_code_tex[0]);
            GLES30.glTexParameterf(externalTextureTarget, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameterf(externalTextureTarget, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameteri(externalTextureTarget, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameteri(externalTextureTarget, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            int info_tex[] = new int[1];
            GLES30.glGenTextures(1, info_tex, 0);
            GLES30.glBindTexture(externalTextureTarget, info_tex[0]);
            GLES30.glTexParameterf(externalTextureTarget, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameterf(externalTextureTarget, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameteri(externalTextureTarget, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameteri(externalTextureTarget, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

            // error_code_tex fills slot 0 and info_tex fills slot 1; this order sets the index of
            // each Surface in the array from getSurface.
            textName[0] = error_code_tex[0];
            textName[1] = info_tex[0];
            OverlaySurface overlaySurface = new OverlaySurface(id, textName);
            mOverlaySurfaces.add(overlaySurface);

            Log.d(TAG, "add() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
        }
        });
    }

    /**
     * The id must be present, as checked by containsId, because the looked-up surface is released
     * without a null check.
     */
    public synchronized void remove(final int id) {
        mEglHandler.runOnThreadSync(new Runnable() {
          @Override
          public void run() {
              OverlaySurface os = getOverlaySurface(id);
              os.release();
              mOverlaySurfaces.remove(os);

              Log.d(TAG, "remove() done mOverlaySurfaces.size() = " + mOverlaySurfaces.size());
          }
        });
    }

    /**
     * Returns true only if both Surfaces are valid; the id must exist, because getSurface returns
     * null for an unknown one.
     */
    public synchronized boolean isSurfaceValid(int id) {
        Surface[] mSurface = getSurface(id);
        for(Surface s: mSurface){
            if (!s.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the OverlaySurface's own array rather than a copy, in slot order 0 then 1.
     */
    public synchronized Surface[] getSurface(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id) {
                return os.mSurface;
            }
        }
        return null;
    }

    public synchronized void setSurfaceSize(final int id, final int width, final int height) {
        final OverlaySurface overlaySurface = getOverlaySurface(id);
        if (overlaySurface == null) {
            Log.e(TAG, "setSurfaceSize() cannot not overlaySurface which id = " + id);
            return;
        }
        Log.d(TAG, "setSurfaceSize() id = " + id + " width = " + width  + " height = " + height);

        // Width and height are set on the EGL thread, where frame callbacks read them, and both
        // SurfaceTextures get the same buffer size.
        mEglHandler.runOnThreadSync(new Runnable() {
            @Override
            public void run() {
                overlaySurface.mWidth = width;
                overlaySurface.mHeight = height;
                for (int i = 0; i < 2; i++) {
                 overlaySurface.mSurfaceTexture[i].setDefaultBufferSize(width, height);
                }
            }
        });
    }

    /**
     * An unknown id is ignored silently, unlike setSurfaceSize, which logs an error.
     */
    public synchronized void setSurfacePose(int id, float[] pose, long timestamp) {
        OverlaySurface os = getOverlaySurface(id);
        if (os != null) {
            os.setPose(pose, timestamp);
        }
    }

    private OverlaySurface getOverlaySurface(int id) {
        for (OverlaySurface os : mOverlaySurfaces) {
            if (os.mId == id) {
                return os;
            }
        }
        return null;
    }
}
