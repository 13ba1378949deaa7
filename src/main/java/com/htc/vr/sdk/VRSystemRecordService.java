/*
 * Gates screenshots sent to the OEM service behind two flags: the window must be reported
 * non-secure and the client must be ready. Both start blocked, so nothing is sent until
 * onUpdateSecure(false) and triggerClientReady have both arrived. triggerClientPause blocks again.
 * The proxy comes from onOemBinderChanged; until then an allowed screenshot is only logged. The
 * lifecycle callbacks only log.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

/**
 * Keeps what system recording needs from the activity: whether its window is secure and the OEM
 * binder the server handed over, through which screenshots leave. Screenshots of a secure window
 * are dropped.
 */
public class VRSystemRecordService {
    private static final String TAG = "VRSystemRecordService";

    /**
     * Starts true, so screenshots are blocked until the first secure-state report.
     */
    private boolean mIsSecure = true;
    private boolean mClientReady = false;
    private IVRCustomizedOEMService_api1 mOemService = null;

    public VRSystemRecordService(VRActivityDecorator decorator) {
    }

    public void onCreate(Activity owner, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
    }

    public void onUpdateSecure(boolean isSecure) {
        mIsSecure = isSecure;
    }

    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume");
    }

    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    public void onVrEnvironmentVerifyCompleted(boolean result) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted " + result);
    }

    public void triggerClientReady() {
        mClientReady = true;
    }

    public void triggerClientPause() {
        mClientReady = false;
    }

    public void onOemBinderChanged(IBinder binder) {
        // The generated asInterface gives null for a null binder, which sends sendScreenshot back
        // to log-only.
        mOemService = IVRCustomizedOEMService_api1.Stub.asInterface(binder);
    }

    public void sendScreenshot(Bitmap bitmap) {
        if (mIsSecure || !mClientReady) {
            Log.w(TAG, "sendScreenshot dropped: secure = " + mIsSecure + " clientReady = " + mClientReady);
            return;
        }
        // bitmap must not be null once both gates pass, because its size is read for the log.
        Log.d(TAG, "sendScreenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " oemService = " + mOemService);
        if (mOemService == null) {
            return;
        }
        try {
            mOemService.sendScreenshot(bitmap);
        } catch (RemoteException e) {
            // A failed remote call is logged only. The screenshot is not retried.
            Log.e(TAG, "sendScreenshot failed: " + e);
        }
    }
}
