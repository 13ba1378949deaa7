package com.htc.vr.sdk;

import android.content.Context;
import android.hardware.Camera;

import com.htc.vr.core.IVRCameraManager;

/**
 * The camera the native runtime reads frames from. The last one constructed is the process-wide
 * instance that the activity's lifecycle reaches: a pause stops a running camera and a resume
 * restarts it if the user had started it.
 */
public abstract class VRClientCameraManager {
    private static VRClientCameraManager sInstance = null;

    protected boolean mHasCameraBinder = true;
    protected boolean mCameraStarted = false;
    protected boolean mUserStarted = false;
    /** Hands each preview frame to the native runtime. */
    protected Camera.PreviewCallback mCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            nativeOnCameraFrame(data);
        }
    };

    public VRClientCameraManager(Context context, IVRCameraManager manager) {
        sInstance = this;
    }

    public static VRClientCameraManager getVRCameraManager() {
        return sInstance;
    }

    public static void releaseVRCameraManager() {
        sInstance = null;
    }

    public void onServiceDisconnected() {
        if (mCameraStarted) {
            stopCamera();
        }
    }

    public void onResume() {
        if (mUserStarted && !mCameraStarted) {
            startCamera();
        }
    }

    public void onPause() {
        if (mCameraStarted) {
            stopCamera();
        }
    }

    public abstract int getCameraImageWidth();
    public abstract int getCameraImageHeight();
    public abstract int getCameraImageFormat();
    public abstract int getCameraImageType();
    public abstract void initCameraResource();
    public abstract void releaseCameraResource();
    public abstract int startCamera();
    public abstract boolean startCameraFromNative();
    public abstract void stopCamera();
    public abstract void stopCameraFromNative();
    public abstract float[] getCameraIntrinsic();

    protected native void nativeInit();
    private native void nativeOnCameraFrame(byte[] data);
}
