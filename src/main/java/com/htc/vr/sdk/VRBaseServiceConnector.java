package com.htc.vr.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the platform's service connectors. Config values come from the OEM config Bundle the VR
 * server relays (IVRClient_api1.notifyConfigChanged): it is taken from the decorator when the
 * environment is verified and replaced by each later config change. The event callbacks are
 * no-ops here, so a subclass overrides only what it handles.
 */
public class VRBaseServiceConnector {
    private static final String TAG = "VRBaseServiceConnector";

    protected Activity mOwner = null;
    protected VRActivityDecorator mDecorator = null;
    protected Bundle mBundle = null;
    protected List<Bitmap> mLoadingAnimation = new ArrayList<Bitmap>();

    /** Returns null when there is no config yet or the key is absent. */
    public String getConfigValue(String key) {
        return getConfigValue(key, null);
    }

    public String getConfigValue(String key, String defaultValue) {
        if (mBundle == null) {
            return defaultValue;
        }
        return mBundle.getString(key, defaultValue);
    }

    public void onCreate(Activity owner, Bundle savedInstanceState) {
        mOwner = owner;
    }

    public void onVrEnvironmentVerifyCompleted(boolean result) {
        if (mBundle == null && mDecorator != null) {
            mBundle = mDecorator.mOEMConfigBundle;
        }
        Log.d(TAG, "onVrEnvironmentVerifyCompleted config = " + mBundle);
    }

    public void onConfigChanged(Bundle config) {
        mBundle = config;
    }

    public void onVRActivityResume() {}
    public void onVRActivityPause() {}
    public void onDestroy() {}
    public void triggerClientReady() {}
    public void onRuntimeReady() {}
    public void onRenderReady() {}
    public void onOverlayShow(int overlayId) {}
    public void onOverlayDismiss(int overlayId) {}
    public void onControllerConnected(boolean connected, int deviceType) {}
    public void onDefaultTriggerIdChanged(int triggerId) {}
    public void onButtonEvent(int event, int buttonCode) {}
    public void onButtonEvent(int event, int buttonCode, int deviceIndex) {}
    public void onRayEvent(int event, float x, float y, int deviceIndex) {}
    public void onInteractionModeChange(int mode) {}
    public void onGazeTriggerChange(int mode) {}
    public void onVROverlayResume() {}
    public void onHMDLostTracking(boolean lostTracking) {}

    public boolean onPassThroughStatusChanged(int status, boolean isSuccess) {
        return false;
    }
}
