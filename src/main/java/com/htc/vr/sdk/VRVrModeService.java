/*
 * Tracks whether the owner activity has VR mode on, and asks Android to switch it only when the
 * requested state differs. The owner comes from onCreate; before that and after
 * onVRActivityDestroy, every request is ignored. Destroy turns VR mode off first, while the owner
 * is still set. The other callbacks only log.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;

/**
 * Switches the activity's Android VR mode, naming the VR server's listener service.
 */
public class VRVrModeService {
    private static final String TAG = "VRVrModeService";
    private static final ComponentName VR_LISTENER = new ComponentName(
            "com.htc.vr.core.server", "com.htc.vr.core.server.VRListenerService");

    private Activity mOwner = null;
    /**
     * Holds the last state the system accepted. It is updated only after setVrModeEnabled returns
     * without throwing.
     */
    private boolean mVrModeEnabled = false;

    public VRVrModeService(VRActivityDecorator decorator) {
    }

    public void onCreate(Activity owner, Bundle savedInstanceState) {
        mOwner = owner;
    }

    /** Only a change of state reaches the system. */
    public void setVrModeEnable(boolean enable) {
        if (mOwner == null || enable == mVrModeEnabled) {
            return;
        }
        try {
            // This throws when the named listener is not an installed, enabled VR listener. The
            // failure is logged, mVrModeEnabled keeps its old value, and a later call tries again.
            mOwner.setVrModeEnabled(enable, VR_LISTENER);
            mVrModeEnabled = enable;
            Log.d(TAG, "setVrModeEnable " + enable);
        } catch (Exception e) {
            Log.w(TAG, "setVrModeEnable " + enable + " failed: " + e);
        }
    }

    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume");
    }

    public void onVRActivityDestroy() {
        // Must run before mOwner is cleared, because setVrModeEnable returns at once when there is
        // no owner.
        setVrModeEnable(false);
        mOwner = null;
    }

    public void onVrEnvironmentVerifyCompleted(boolean result) {
        Log.d(TAG, "onVrEnvironmentVerifyCompleted " + result);
    }

    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
    }

    public void triggerClientPause() {
        Log.d(TAG, "triggerClientPause");
    }

    public void onConfigChanged(Bundle data) {
        Log.d(TAG, "onConfigChanged");
    }
}
