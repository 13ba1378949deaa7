/*
 * Adapts a VRCameraService to the VRClientCameraManager contract. Frame size and intrinsics come
 * from the service, while the format is fixed at YUV_420_888 and the type at 1. The constructor
 * clears mHasCameraBinder, creates the service and then calls nativeInit. The native start and
 * stop entry points set mUserStarted before delegating to startCamera or stopCamera, which keep
 * mCameraStarted in step with the service. Resource init and release do nothing here.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.Log;

import com.htc.vr.core.IVRCameraManager;

public class OldVRCameraManager extends VRClientCameraManager {
    private static final String TAG = "OldVRCameraManager";
    private VRCameraService mVRCameraService;

    public OldVRCameraManager(Context context, IVRCameraManager manager) {
        super(context, manager);
        mHasCameraBinder = false;

        mVRCameraService = new VRCameraService(context);
        nativeInit();
    }

    @Override
    public int getCameraImageWidth() {
        return mVRCameraService.getFrameWidth();
    }

    @Override
    public int getCameraImageHeight() {
        return mVRCameraService.getFrameHeight();
    }

    @Override
    public int getCameraImageFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getCameraImageType() {
        return 1;
    }

    @Override
    public void initCameraResource() {
    }

    @Override
    public void releaseCameraResource() {
    }

    @Override
    public int startCamera() {
        // The service is asked for the frame size it reports itself, and the inherited mCallback
        // receives the frames.
        int ret = mVRCameraService.startCamera(mVRCameraService.getFrameWidth(), mVRCameraService.getFrameHeight(), this.mCallback);
        // 0 and 7 both leave the camera running
        if (ret == 0 ||
            ret == 7)
            mCameraStarted = true;
        else
            mCameraStarted = false;

        Log.i(TAG, "startCamera ret :" + ret);
        return ret;
    }

    @Override
    public boolean startCameraFromNative() {
        Log.i(TAG, "startCameraFromNative");
        // The flag is set before starting, and true is returned whatever code startCamera gives
        // back; that code is only logged.
        mUserStarted = true;
        startCamera();
        return true;
    }

    @Override
    public void stopCamera() {
        mVRCameraService.stopCamera();
        mCameraStarted = false;
    }

    @Override
    public void stopCameraFromNative() {
        Log.i(TAG, "stopCameraFromNative");
        mUserStarted = false;
        stopCamera();
    }

    @Override
    public float[] getCameraIntrinsic() {
        return mVRCameraService.getCameraIntrinsic();
    }
}
