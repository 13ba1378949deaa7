/*
 * Drives the native renderer from SurfaceHolder events through RenderBase's static state. init
 * must be called before the first surfaceChanged, which reads the display's refresh rate and the
 * context. Each change reports the new size, marks the surface ready and then either starts the VR
 * thread or resumes it. Destruction pauses first, then clears the ready flag.
 */
package com.htc.vr.sdk;

import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

/**
 * Tells the native runtime about the VR surface. The first usable surface starts the VR thread,
 * which makes the VR context current and runs the native main loop; later surfaces resume it.
 */
public class VRSurfaceHolderCallback implements SurfaceHolder.Callback {
    private static final String TAG = "VRSurfaceHolderCallback";

    private Display mDisplay;
    private VRAndroidContext mVRContext;

    public void init(Display display, VRAndroidContext vrContext) {
        mDisplay = display;
        mVRContext = vrContext;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated()");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged() " + width + "x" + height + " format " + format);
        RenderBase.onNativeResize(width, height, format, mDisplay.getRefreshRate());
        RenderBase.mIsSurfaceReady = true;
        RenderBase.onNativeSurfaceChanged();

        // mVRThread is never cleared here. So every later change, including a new surface after
        // destruction, takes the resume path.
        if (RenderBase.mVRThread == null) {
            // The arguments are read on this thread before the VR thread starts, then captured for
            // it.
            final String[] arguments = RenderBase.mSingleton.getArguments();
            RenderBase.mVRThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If init was given no context, native init runs without this class making any
                    // context current.
                    if (mVRContext != null) {
                        mVRContext.makeCurrent();
                    }
                    RenderBase.nativeInit(arguments);
                }
            }, "WVRThread");
            RenderBase.mVRThread.start();
        } else {
            RenderBase.handleResume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed()");
        // Pause comes before the ready flag drops and before the native side hears that the
        // surface is gone.
        RenderBase.handlePause();
        RenderBase.mIsSurfaceReady = false;
        RenderBase.onNativeSurfaceDestroyed();
    }
}
