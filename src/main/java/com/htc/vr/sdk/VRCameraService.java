package com.htc.vr.sdk;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

/**
 * The device's own back camera, for when the VR server has no camera to share. startCamera returns
 * 0 when the preview starts, 7 when it already runs and 1 when the camera cannot be opened.
 */
public class VRCameraService {
    private static final String TAG = "VRCameraService";
    private static final int CAMERA_OK = 0;
    private static final int CAMERA_ERROR = 1;
    private static final int CAMERA_ALREADY_STARTED = 7;

    private Camera mCamera = null;
    private int mWidth = 640;
    private int mHeight = 480;

    public VRCameraService(Context context) {
    }

    public int getFrameWidth() {
        return mWidth;
    }

    public int getFrameHeight() {
        return mHeight;
    }

    public int startCamera(int width, int height, Camera.PreviewCallback callback) {
        if (mCamera != null) {
            return CAMERA_ALREADY_STARTED;
        }
        try {
            mCamera = Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(width, height);
            mCamera.setParameters(parameters);
            mCamera.setPreviewCallback(callback);
            mCamera.startPreview();
            mWidth = width;
            mHeight = height;
            return CAMERA_OK;
        } catch (RuntimeException e) {
            Log.e(TAG, "startCamera failed: " + e);
            stopCamera();
            return CAMERA_ERROR;
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** fx, fy, cx, cy in pixels, from the running camera's view angles; null when stopped. */
    public float[] getCameraIntrinsic() {
        if (mCamera == null) {
            return null;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        float fx = (float) (mWidth / 2 / Math.tan(Math.toRadians(parameters.getHorizontalViewAngle() / 2)));
        float fy = (float) (mHeight / 2 / Math.tan(Math.toRadians(parameters.getVerticalViewAngle() / 2)));
        return new float[] {fx, fy, mWidth / 2f, mHeight / 2f};
    }
}
